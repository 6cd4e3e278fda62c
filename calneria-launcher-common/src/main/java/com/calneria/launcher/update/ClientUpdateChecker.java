/*
 * Decides whether bin/client.jar, under the working directory, must be downloaded. If the jar
 * exists, its MD5 hex digest is compared with the one read from the portal's JSON endpoint. If
 * not, the bin folder is created when absent and an update is requested. Failures become result
 * values instead of exceptions, so the caller only has to switch on the enum.
 */
package com.calneria.launcher.update;

import com.esotericsoftware.jsonbeans.JsonReader;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientUpdateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientUpdateChecker.class);

    public ClientUpdateCheckResult check() {
        File binFile = new File("bin/client.jar");
        // Any IO, interruption or runtime failure during the comparison, including a malformed
        // JSON reply, is reported as SERVER_ERROR.
        if (binFile.exists()) {
            try {
                return checkMD5();
            } catch (IOException | InterruptedException | RuntimeException e) {
                LOGGER.error("Error during the binary file existence check", e);
                return ClientUpdateCheckResult.SERVER_ERROR;
            }
        }

        File binFolder = new File("bin");
        // An existing bin folder that lacks the jar only needs the download.
        if (binFolder.exists()) {
            return ClientUpdateCheckResult.NEED_UPDATE;
        }

        try {
            // A SecurityException from mkdirs becomes PERMISSION_ERROR; in every other case an
            // update is requested.
            binFolder.mkdirs();
        } catch (SecurityException e) {
            LOGGER.error("Error during the binary folder creation", e);
            return ClientUpdateCheckResult.PERMISSION_ERROR;
        }
        return ClientUpdateCheckResult.NEED_UPDATE;
    }

    private ClientUpdateCheckResult checkMD5() throws IOException, InterruptedException {
        String localBinHash = computeLocalFileMd5("bin/client.jar");
        String remoteBinHash = getRemoteMD5();
        // A null local hash means the jar could not be read or hashed. The remote hash has already
        // been fetched by this point.
        if (localBinHash == null) {
            return ClientUpdateCheckResult.PERMISSION_ERROR;
        }
        // The local digest is lowercase hex and the remote one is compared as it arrives, so a
        // remote digest in different letter case gives NEED_UPDATE.
        return localBinHash.equals(remoteBinHash) ? ClientUpdateCheckResult.UP_TO_DATE : ClientUpdateCheckResult.NEED_UPDATE;
    }

    private String getRemoteMD5() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://www.game-portal.example/json/client-jar-md5-signature"))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        JsonReader reader = new JsonReader();
        JsonValue json = reader.parse(response.body());
        // Expects a JSON object with a string field named md5.
        return json.getString("md5");
    }

    private String computeLocalFileMd5(String path) {
        try (InputStream is = Files.newInputStream(Paths.get(path))) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // improve this by using a buffer if it becomes heavy
            byte[] hash = md.digest(is.readAllBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, e.g. byte -1 gives ff, so a 16-byte
                // MD5 yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.error("Error during the binary file md5 computation", e);
            return null;
        }
    }

    /**
     * UP_TO_DATE reports success and NEED_UPDATE starts the download; either error makes
     * ClientUpdateProcess show a message and report failure.
     */
    public enum ClientUpdateCheckResult {
        UP_TO_DATE,
        NEED_UPDATE,
        SERVER_ERROR,
        PERMISSION_ERROR
    }
}
