/*
 * Stand-in for the game client (bin/client.jar) and for the next launcher version (bin/launcher.jar),
 * which are not part of this project: start-server.sh builds it into both jars that the stand-in serves.
 * It prints which jar it is and exits 0.
 */
public class StandInGame {

    public static void main(String[] args) {
        System.out.println("Stand-in game jar " + StandInGame.class.getProtectionDomain().getCodeSource().getLocation().getPath() + " ran");
    }
}
