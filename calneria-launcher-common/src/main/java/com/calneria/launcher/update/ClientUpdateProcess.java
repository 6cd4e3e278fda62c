/*
 * Runs the client update: it gets a result from ClientUpdateChecker, runs the handler mapped to
 * that result, and either reports the jar as current or streams a new jar into bin/client.jar.
 * Progress and message go through the Task properties that the launcher binds to its bar. The
 * outcome reaches listeners as a boolean through a Signal. run is overridden, so the check and
 * handlers replace the standard Task lifecycle, and the NEED_UPDATE handler calls call directly.
 */
package com.calneria.launcher.update;

import com.calneria.launcher.signals.Signal;
import com.calneria.launcher.signals.SignalListener;
import com.calneria.launcher.update.ClientUpdateChecker.ClientUpdateCheckResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUpdateProcess extends Task<Object> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientUpdateProcess.class);

    private final ClientUpdateChecker clientUpdateChecker = new ClientUpdateChecker();
    /**
     * Every enum value is mapped, so the lookup in run always finds a handler.
     */
    private final Map<ClientUpdateCheckResult, Runnable> updateCheckResultToRunnableMap = new HashMap<>();
    private final DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    private final Signal<Boolean> updateResultSignal = new Signal<>();

    /**
     * Set by stop, read by the download loop before each chunk, and cleared again by retry.
     */
    private boolean stopRequested = false;

    public ClientUpdateProcess() {
        updateCheckResultToRunnableMap.put(ClientUpdateCheckResult.UP_TO_DATE, this::onUpToDate);
        updateCheckResultToRunnableMap.put(ClientUpdateCheckResult.NEED_UPDATE, this::onNeedUpdate);
        updateCheckResultToRunnableMap.put(ClientUpdateCheckResult.PERMISSION_ERROR, this::onPermissionError);
        updateCheckResultToRunnableMap.put(ClientUpdateCheckResult.SERVER_ERROR, this::onServerError);
    }

    @Override
    public void run() {
        LOGGER.info("Checking for potentials client updates");
        ClientUpdateCheckResult updateCheckResult = clientUpdateChecker.check();
        Runnable runnable = updateCheckResultToRunnableMap.get(updateCheckResult);
        runnable.run();
    }

    @Override
    protected Object call() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://www.game-portal.example/bin/client.jar"))
                .GET()
                .build();

        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Falls back to -1 when the response has no Content-Length header. The byte count can then
        // never match it, so such a download reports false.
        long completeFileSize = response.headers().firstValueAsLong("content-length").orElse(-1L);
        LOGGER.info("Total update size is {}", getFormattedSize(completeFileSize));
        long downloadedFileSize = 0;
        try (InputStream in = new BufferedInputStream(response.body());
             OutputStream out = new BufferedOutputStream(new FileOutputStream("bin/client.jar"), 1024)) {
            byte[] data = new byte[1024];
            int bytesRead;
            // The flag is checked before each read, so after stop at most the current 1024-byte
            // chunk is still written.
            while (!stopRequested && (bytesRead = in.read(data)) != -1) {
                downloadedFileSize += bytesRead;
                out.write(data, 0, bytesRead);
                String progressLabel = "Downloading the new client " + getFormattedProgress(downloadedFileSize, completeFileSize);
                updateMessage(progressLabel);
                // These Task methods pass the values to the bound properties on the FX thread.
                updateProgress(downloadedFileSize, completeFileSize);
            }
        }
        // A stopped or short download ends with a count below the total, e.g. 500 of 1000 bytes,
        // and is reported as false.
        boolean isSuccess = downloadedFileSize == completeFileSize;
        // Listeners receive the result before the success message is set.
        updateResultSignal.dispatch(isSuccess);
        if (isSuccess) {
            updateMessage("Client successfully updated");
            LOGGER.info("Client update completed successfully");
        } else {
            LOGGER.info("Client update failed {}/{}", downloadedFileSize, completeFileSize);
        }
        return null;
    }

    private void onUpToDate() {
        LOGGER.info("Client binary is up to date");
        // One of one fills the bar.
        updateProgress(1, 1);
        updateResultSignal.dispatch(true);
        updateMessage("The client is up to date.");
    }

    private void onNeedUpdate() {
        LOGGER.info("Client binary is not up to date, proceeding to an update");
        try {
            call();
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Error during the client download", e);
            // Zero of one empties the bar, as the two error handlers below also do.
            updateProgress(0, 1);
            updateMessage("Error during the client download. Please try again.");
            updateResultSignal.dispatch(false);
        }
    }

    private void onPermissionError() {
        LOGGER.info("An permission error occurred while checking for the client update");
        updateProgress(0, 1);
        updateMessage("Error during the version check, check the folder permissions and try again.");
        updateResultSignal.dispatch(false);
    }

    private void onServerError() {
        LOGGER.info("A server error occurred while checking for the client update");
        updateProgress(0, 1);
        updateMessage("Error during the version check, the server is unavailable. Please try again.");
        updateResultSignal.dispatch(false);
    }

    private String getFormattedProgress(long doneSize, long totalSize) {
        String[] suffixes = new String[]{"octets", "Ko", "Mo", "Go", "To"};
        double doneFormatted = doneSize;
        double totalFormatted = totalSize;
        int i = 0;
        // The total is divided by 1024 until it falls below 1024, and the done size uses the same
        // divisor so both share one unit, e.g. 1536 of 3145728 bytes gives 0.00/3.00 Mo.
        while (totalFormatted >= 1024) {
            totalFormatted /= 1024;
            i++;
        }
        doneFormatted /= Math.pow(1024, i);
        return decimalFormat.format(doneFormatted) + "/" + decimalFormat.format(totalFormatted) + " " + suffixes[i];
    }

    private String getFormattedSize(long size) {
        String[] suffixes = new String[]{"octets", "Ko", "Mo", "Go", "To"};
        double totalFormatted = size;
        int i = 0;
        // The same scaling without the done part, e.g. 2048 gives 2.00 Ko, while -1 skips the loop
        // and prints -1.00 octets.
        while (totalFormatted >= 1024) {
            totalFormatted /= 1024;
            i++;
        }
        return decimalFormat.format(totalFormatted) + " " + suffixes[i];
    }

    public void stop() {
        // Only a running download loop checks the flag; the version check itself is not
        // interrupted.
        stopRequested = true;
    }

    public void retry() {
        LOGGER.info("Retry button pressed");
        stopRequested = false;
        // The check and any download run synchronously on the calling thread, which is the FX
        // thread when Retry is pressed.
        run();
    }

    public void addListener(SignalListener<Boolean> updateResultListener) {
        // Listeners run on whichever thread dispatches, which is the executor thread for the first
        // run.
        updateResultSignal.add(updateResultListener);
    }
}
