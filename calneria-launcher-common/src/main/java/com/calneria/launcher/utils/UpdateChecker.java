/*
 * Decides whether the local client jar must be replaced by comparing its MD5 hash with one the
 * server publishes as JSON. When the jar is missing, needUpdate creates the bin directory so a
 * download can write there, and it reports that an update is needed; otherwise it defers to
 * checkMD5. A local hashing error yields null, which makes the comparison false and so requests an
 * update.
 */
package com.calneria.launcher.utils;

import com.esotericsoftware.jsonbeans.JsonReader;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class UpdateChecker {

    /**
     * Check if the client jar is to be updated
     * @return True if the client jar is to be updated
     * @throws IOException
     */
    static boolean needUpdate() throws IOException, SecurityException{
        File file = new File("bin/client.jar");
        if(!file.exists()) {
            file = new File("bin");
            // mkdirs is tried only when the directory is absent; if it fails, the caller gets a
            // SecurityException instead of a later write error.
            if(!file.exists() && !file.mkdirs()){
                throw new SecurityException("Could not create the bin directory.\nCheck your rights for that directory.");
            }
            return true;
        }
        return !checkMD5();
    }

    /**
     * Check if the local client hash is the same as the server client hash.
     *
     * @return True if the hashes match, otherwise false.
     * @throws IOException
     */
    static boolean checkMD5() throws IOException{
        String localBinHash = md5("bin/client.jar");
        String remoteBinHash = getRemoteMD5();
        // The comparison is exact and case-sensitive; the local hash is lowercase hex, so a remote
        // hash in uppercase would not match.
        return localBinHash != null && localBinHash.equals(remoteBinHash);
    }

    private static String getRemoteMD5() throws IOException {
        URL url = new URL("https://www.game-portal.example/json/client-jar-md5-signature");
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        InputStream inputStream = httpConnection.getInputStream();
        JsonValue json = new JsonReader().parse(inputStream);
        // Reads the "md5" field of the returned JSON object.
        return json.getString("md5");
    }

    private static String md5(String path){
        StringBuilder sb = new StringBuilder();
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = Files.newInputStream(Paths.get(path));
            byte[] dataBytes = new byte[1024];
            int nread = 0;

            while((nread = is.read(dataBytes)) != -1){
                // Only the nread bytes actually filled are hashed, so a short final chunk adds no
                // stale bytes.
                md.update(dataBytes, 0, nread);
            }

            byte[] mdbytes = md.digest();
            for(byte mdbyte : mdbytes){
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two: byte 5
                // gives 261, then "105", then "05"; byte -1 gives 255+256=511, then "1ff", then
                // "ff".
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch(IOException e){
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        // Reached only after a caught exception.
        return null;
    }

}
