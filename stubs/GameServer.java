/*
 * Stand-in for the game's portal (www.game-portal.example) and update server (www.game-updates.example),
 * which can't be reached here. Serves HTTPS on 127.0.0.1:443, for both host names, from one folder:
 * - any file as it is (the news page articles/launcher, its stylesheet, bin/{name}.jar);
 * - api/jars/{name}/md5: {"md5": "<hex>"}, the MD5 of the bin/{name}.jar it serves, 404 without that jar.
 * Run from the project's root as root: java stubs/GameServer.java [folder, default stubs/site]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    private static final Pattern MD5_PATH = Pattern.compile("/api/jars/([^/]+)/md5");

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/site");
        char[] password = "calneria".toCharArray();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(KeyStore.getInstance(new File("stubs/stubs.p12"), password), password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher md5Path = MD5_PATH.matcher(path);
            Path file = folder.resolve(md5Path.matches() ? "bin/" + md5Path.group(1) + ".jar" : path.substring(1));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (md5Path.matches()) {
                String md5 = HexFormat.of().formatHex(md5(Files.readAllBytes(file)));
                send(exchange, 200, "application/json", ("{\"md5\": \"" + md5 + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                String type = path.endsWith(".jar") ? "application/java-archive" : path.endsWith(".css") ? "text/css" : "text/html";
                send(exchange, 200, type, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("Game servers stand-in serving " + folder.toAbsolutePath() + " on https://127.0.0.1:443");
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
