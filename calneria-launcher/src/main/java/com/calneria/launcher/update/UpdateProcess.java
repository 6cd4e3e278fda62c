/*
 * Checks one jar with UpdateChecker and, when needed, downloads it from the update server,
 * verifies it and writes it over the local copy. The outcome, UP_TO_DATE, UPDATED or FAILED, goes
 * out through a signal that listeners join with addListener. Although this is a JavaFX Task, run()
 * is overridden, so submitting it to an executor runs the check and then the handler chosen for
 * the check result. call() is invoked directly, and only from the NEED_UPDATE handler. Progress
 * and messages go through the Task's updateProgress and updateMessage, and stop() and retry()
 * share the stopRequested flag with the download loop.
 */
package com.calneria.launcher.update;

import com.esotericsoftware.jsonbeans.JsonReader;
import com.calneria.launcher.signals.Signal;
import com.calneria.launcher.signals.SignalListener;
import com.calneria.launcher.utils.Constants;
import com.calneria.launcher.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateProcess extends Task<Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateProcess.class);

    private static final int BUFFER_SIZE = 8192;

    /**
     * Filled in the constructor with one handler for each of the four UpdateCheckResult values, so
     * the lookup in run() always finds an entry.
     */
    private final Map<UpdateCheckResult, Runnable> updateCheckResultToRunnableMap = new HashMap<>();
    private final DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    private final Signal<UpdateResult> updateResultSignal = new Signal<>();

    private final String localJarPath;
    private final String jarNameWithExtension;
    private final String jarNameWithoutExtension;
    private final String jarNameWithoutExtensionCapitalized;
    /**
     * Set by stop() and cleared by retry(); the download loop reads it before each chunk.
     */
    private boolean stopRequested = false;

    public UpdateProcess(String localJarPath) {
        this.localJarPath = localJarPath;
        jarNameWithExtension = Constants.extractNameFromLocalJarPath(localJarPath, true);
        jarNameWithoutExtension = Constants.extractNameFromLocalJarPath(localJarPath, false);
        // Upper-cases only the first character for user messages, so game becomes Game; the name
        // must not be empty or substring throws.
        jarNameWithoutExtensionCapitalized = jarNameWithoutExtension.substring(0, 1).toUpperCase() + jarNameWithoutExtension.substring(1);
        updateCheckResultToRunnableMap.put(UpdateCheckResult.UP_TO_DATE, this::onUpToDate);
        updateCheckResultToRunnableMap.put(UpdateCheckResult.NEED_UPDATE, this::onNeedUpdate);
        updateCheckResultToRunnableMap.put(UpdateCheckResult.PERMISSION_ERROR, this::onPermissionError);
        updateCheckResultToRunnableMap.put(UpdateCheckResult.SERVER_ERROR, this::onServerError);
    }

    @Override
    public void run() {
        LOGGER.info("Checking for a potential {} update", jarNameWithExtension);
        UpdateCheckResult updateCheckResult = UpdateChecker.check(localJarPath);
        // Exactly one of onUpToDate, onNeedUpdate, onPermissionError or onServerError runs, on the
        // calling thread.
        Runnable runnable = updateCheckResultToRunnableMap.get(updateCheckResult);
        runnable.run();
    }

    @Override
    protected Object call() throws IOException, InterruptedException {
        // The download URL is the update server root, then Constants.REMOTE_JAR_FOLDER, then the
        // jar file name with its extension.
        String remoteJarPath = Constants.REMOTE_JAR_FOLDER + jarNameWithExtension;
        String downloadJarURL = "https://www.game-updates.example/" + remoteJarPath;
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(downloadJarURL)).GET().build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        // -1 when the server sends no content-length; the size check below then cannot pass, so
        // such a download ends as FAILED.
        long completeFileSize = response.headers().firstValueAsLong("content-length").orElse(-1);
        LOGGER.info("Total update size for {} is {}", downloadJarURL, getFormattedSize(completeFileSize));
        long downloadedFileSize = 0;


        // The download goes to a temp file first, so the local jar is replaced only after a
        // complete, verified download; the temp file is deleted when the JVM exits.
        File downloadTmpFile = File.createTempFile("calneria-" + jarNameWithExtension, ".tmp");
        downloadTmpFile.deleteOnExit();
        LOGGER.info("Downloading new jar at {}", downloadTmpFile.getPath());
        try (InputStream in = new BufferedInputStream(response.body()); OutputStream out = new FileOutputStream(downloadTmpFile)) {
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            // Checks the stop flag before each read of up to 8192 bytes; stopping leaves the count
            // short, which fails the size check.
            while (!stopRequested && (bytesRead = in.read(data)) != -1) {
                downloadedFileSize += bytesRead;
                out.write(data, 0, bytesRead);

                String progressLabel = String.format("Downloading the new %s %s", jarNameWithoutExtension, getFormattedProgress(downloadedFileSize, completeFileSize));
                updateMessage(progressLabel);
                // Message and progress are refreshed after every chunk is written.
                updateProgress(downloadedFileSize, completeFileSize);
            }
        }

        // Success needs both the full byte count and a matching remote MD5; the MD5 request is
        // skipped when the sizes differ.
        boolean isSuccess = downloadedFileSize == completeFileSize && matchesRemoteMd5(downloadTmpFile);
        if (isSuccess) {
            LOGGER.info("Overriding the downloaded jar from {} to {}", downloadTmpFile.getPath(), localJarPath);
            // The boolean from FileUtils.overrideFileContent decides the result, so a failed write
            // after a good download still dispatches FAILED.
            isSuccess = FileUtils.overrideFileContent(downloadTmpFile.getPath(), localJarPath);

            if (isSuccess) {
                updateMessage(jarNameWithoutExtensionCapitalized + " successfully updated");
            } else {
                updateMessage(jarNameWithoutExtensionCapitalized + " could not be overridden");
            }

        } else {
            LOGGER.info("{} update failed {}/{}", jarNameWithoutExtensionCapitalized, downloadedFileSize, completeFileSize);
        }
        // Listeners are called on the thread running call(), which is the executor thread when the
        // process was started through run().
        updateResultSignal.dispatch(isSuccess ? UpdateResult.UPDATED: UpdateResult.FAILED);
        return null;
    }

    /**
     * Repeats the remote MD5 query for the downloaded file and compares case-insensitively. A
     * non-200 answer, an I/O error or a parsing error returns false instead of throwing; only an
     * interrupt propagates.
     */
    private boolean matchesRemoteMd5(File file) throws InterruptedException {
        try {
            String checkMd5URL = String.format("https://www.game-updates.example/api/jars/%s/md5",
                    URLEncoder.encode(jarNameWithoutExtension, StandardCharsets.UTF_8));
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(checkMd5URL)).build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                LOGGER.error("Could not retrieve the expected MD5 for {}, status {}", jarNameWithExtension, response.statusCode());
                return false;
            }
            String expectedMd5 = new JsonReader().parse(response.body()).getString("md5");

            MessageDigest md = MessageDigest.getInstance("MD5");
            // The file is hashed in 8192-byte chunks rather than read whole.
            try (InputStream is = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            boolean matches = sb.toString().equalsIgnoreCase(expectedMd5);
            if (!matches) {
                LOGGER.error("Downloaded {} MD5 {} does not match the expected {}", jarNameWithExtension, sb, expectedMd5);
            }
            return matches;
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            LOGGER.error("Error during the downloaded {} md5 verification", jarNameWithExtension, e);
            return false;
        }
    }

    private void onUpToDate() {
        LOGGER.info("{} is up to date", jarNameWithExtension);
        updateProgress(1, 1);
        // Listeners receive UP_TO_DATE before the final message is set.
        updateResultSignal.dispatch(UpdateResult.UP_TO_DATE);
        updateMessage(String.format("The %s is up to date.", jarNameWithoutExtension));
    }

    private void onNeedUpdate() {
        LOGGER.info("{} is not up to date, proceeding to an update", jarNameWithExtension);
        try {
            // Runs the download on this thread. call() dispatches its own outcomes, so only an
            // IOException or an interrupt is signalled here.
            call();
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Error during the {} download", jarNameWithExtension, e);
            updateProgress(0, 1);
            updateMessage(String.format("Error during the %s download. Please try again.", jarNameWithoutExtension));
            updateResultSignal.dispatch(UpdateResult.FAILED);
        }
    }

    private void onPermissionError() {
        LOGGER.info("An permission error occurred while checking for the {} update", jarNameWithExtension);
        updateProgress(0, 1);
        updateMessage(String.format("Error during the %s version check, check the folder permissions and try again.", jarNameWithoutExtension));
        updateResultSignal.dispatch(UpdateResult.FAILED);
    }

    private void onServerError() {
        LOGGER.info("A server error occurred while checking for the {} update", jarNameWithExtension);
        updateProgress(0, 1);
        updateMessage(String.format("Error during the %s version check, the server is unavailable. Please try again.", jarNameWithoutExtension));
        updateResultSignal.dispatch(UpdateResult.FAILED);
    }

    /**
     * Scales both sizes by the power of 1024 chosen from the total: a total of 1572864 divides
     * twice to 1.5 with i = 2, so 786432 done shows as 0.75/1.50 Mo, with the decimal separator
     * following the default locale.
     */
    private String getFormattedProgress(long doneSize, long totalSize) {
        String[] suffixes = {"octets", "Ko", "Mo", "Go", "To"};
        double doneFormatted = doneSize;
        double totalFormatted = totalSize;
        int i = 0;

        while (totalFormatted >= 1024) {
            totalFormatted /= 1024;
            i++;
        }

        doneFormatted /= Math.pow(1024, i);
        return decimalFormat.format(doneFormatted) + "/" + decimalFormat.format(totalFormatted) + " " + suffixes[i];
    }

    /**
     * Same scaling for a single size; -1 for an unknown length stays below 1024 and prints as
     * -1.00 octets.
     */
    private String getFormattedSize(long size) {
        String[] suffixes = {"octets", "Ko", "Mo", "Go", "To"};
        double totalFormatted = size;
        int i = 0;

        while (totalFormatted >= 1024) {
            totalFormatted /= 1024;
            i++;
        }

        return decimalFormat.format(totalFormatted) + " " + suffixes[i];
    }

    /**
     * Only raises the flag; a download in progress notices it at its next loop check.
     */
    public void stop() {
        stopRequested = true;
    }

    public void retry() {
        LOGGER.info("Retry button pressed");
        stopRequested = false;
        // Reruns the whole check on the calling thread, and a needed download restarts from the
        // first byte.
        run();
    }

    /**
     * Each listener added here receives every result this process dispatches afterwards.
     */
    public void addListener(SignalListener<UpdateResult> updateResultListener) {
        updateResultSignal.add(updateResultListener);
    }
}
