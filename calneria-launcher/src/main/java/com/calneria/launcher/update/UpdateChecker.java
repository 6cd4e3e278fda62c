/*
 * Decides whether a local jar needs downloading by comparing the MD5 of the local file with the
 * MD5 the update server publishes for that jar's name. check is the single public entry point. A
 * missing file gives NEED_UPDATE after the local bin folder is created. An unreadable file gives
 * PERMISSION_ERROR, and any failure of the remote query gives SERVER_ERROR.
 */
package com.calneria.launcher.update;

import com.esotericsoftware.jsonbeans.JsonReader;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.calneria.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateChecker.class);

    public static UpdateCheckResult check(String localJarPath) {
        File binFile = new File(localJarPath);

        if (binFile.exists()) {
            try {
                // Any exception from the HTTP request, a non-200 status or JSON parsing lands in
                // the catch below and is reported as SERVER_ERROR.
                return checkMD5(localJarPath);
            } catch (Exception e) {
                LOGGER.error("Error during the binary file existence check", e);
                return UpdateCheckResult.SERVER_ERROR;
            }
        } else {
            File binFolder = new File(Constants.LOCAL_BIN_FOLDER);
            if (!binFolder.exists()) {
                try {
                    // A missing jar always needs downloading; the folder is created first so the
                    // jar can later be written into it.
                    binFolder.mkdirs();
                } catch (Exception e) {
                    LOGGER.error("Error during the binary folder creation", e);
                    return UpdateCheckResult.PERMISSION_ERROR;
                }
            }
            return UpdateCheckResult.NEED_UPDATE;
        }
    }

    private static UpdateCheckResult checkMD5(String localJarPath) throws Exception {
        String localBinHash = computeLocalFileMd5(localJarPath);
        // A null hash means the file could not be read or MD5 was unavailable, and both are
        // reported as a permission problem.
        if (localBinHash == null) {
            return UpdateCheckResult.PERMISSION_ERROR;
        }
        // The server is asked about the jar name without its extension, URL-encoded into the
        // request path.
        String remoteBinHash = getRemoteMD5(Constants.extractNameFromLocalJarPath(localJarPath, false));
        // The two hex strings are compared exactly, so any difference gives NEED_UPDATE.
        return localBinHash.equals(remoteBinHash) ? UpdateCheckResult.UP_TO_DATE : UpdateCheckResult.NEED_UPDATE;
    }

    private static String getRemoteMD5(String jarName) throws Exception {
        String checkMd5URL = "https://www.game-updates.example/api/jars/%s/md5";
        String formattedCheckMd5URL = String.format(checkMd5URL, URLEncoder.encode(jarName, StandardCharsets.UTF_8));
        LOGGER.debug("Checking the remote MD5 with {}", formattedCheckMd5URL);
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(formattedCheckMd5URL))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            // A non-200 answer becomes an exception so that check reports SERVER_ERROR.
            throw new RuntimeException(String.format("Servers response status is invalid %s:\n%s", response.statusCode(), response.body()));
        }

        JsonReader jsonReader = new JsonReader();
        JsonValue json = jsonReader.parse( response.body() );
        return json.getString("md5");
    }

    private static String computeLocalFileMd5(String path) {
        try (InputStream is = Files.newInputStream(Paths.get(path))) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The whole file is read into memory before hashing.
            byte[] hash = md.digest(is.readAllBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, giving a
                // 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.error("Error during the binary file md5 computation", e);
            return null;
        }
    }
}
