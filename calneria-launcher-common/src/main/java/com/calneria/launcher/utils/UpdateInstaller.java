/*
 * A JavaFX Task that checks for, downloads and verifies the client jar, reporting through a
 * progress bar and a text bound to the task's progress and message properties. The Play button is
 * disabled on construction and re-enabled only on the success paths. run is overridden, so the
 * work happens there; call is invoked directly just to publish the staged message and progress
 * fields. The flow is a version check, then a download when one is needed, then a second hash
 * check of the downloaded file.
 */
package com.calneria.launcher.utils;

import com.calneria.launcher.ui.ProgressIndicatorBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

public class UpdateInstaller extends Task<Object> {

    private ProgressBar progressBar;
    private boolean stop = false;
    /**
     * These three fields are staging values that call pushes to the bound properties.
     */
    private long currentProgressDone;
    private long currentProgressTotal;
    private String currentLabelInfo;
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    private Button play;

    public UpdateInstaller(ProgressIndicatorBar progressIndicatorBar, Button play) {
        progressBar = progressIndicatorBar.getBar();
        Text text = progressIndicatorBar.getText();
        // Because the bar is bound here, it must be unbound before it can be set directly.
        progressBar.progressProperty().bind(progressProperty());
        text.textProperty().bind(messageProperty());
        this.play = play;
        play.setDisable(true);
    }

    @Override
    public void run() {
        boolean needUpdate = false;
        boolean error = false;

        try {
            // On an exception, needUpdate stays false, and the else branch shows nothing more
            // because error is set.
            needUpdate = UpdateChecker.needUpdate();
        } catch (Exception e) {
            error = true;
            displayMessage("Error during the version check. The server might be unreachable");
            e.printStackTrace();
        }


        if(needUpdate) {

            try {
                download();
            } catch (Exception e) {
                error = true;
                displayMessage("Error during the client download please try again");
                e.printStackTrace();
            }

            try {
                // The short-circuit skips the second hash fetch when the download already failed.
                if (!error && !UpdateChecker.checkMD5()){
                    error = true;
                    displayMessage("The downloaded client hash does not match\nthe server hash? Please try again");
                }
            } catch (Exception e) {
                error = true;
                displayMessage("The game hash could not be verified after download.\nThe server might be unreachable. Please try again.");
                e.printStackTrace();
            }

            // On any error the button stays disabled and the last error message remains shown.
            if(!error) {
                displayMessage("Client successfully updated");
                play.setDisable(false);
            }
        }
        else {
            if(!error) {
                displayMessage("The Client is up to date");
                // Unbinding lets the bar be filled without a download; setProgress runs on the FX
                // thread.
                progressBar.progressProperty().unbind();
                Platform.runLater(() -> progressBar.setProgress(1.0));
                play.setDisable(false);
            }
        }
    }

    private void displayMessage(String message) {
        try {
            currentLabelInfo = message;
            // Only the message changes; the progress fields keep their last values.
            call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Install the last client jar remotely hosted
     *
     * @throws IOException
     */
    private void download() throws IOException{
        URL url = new URL("https://www.game-portal.example/bin/client.jar");
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        // HttpURLConnection returns -1 when the server sends no content length.
        long completeFileSize = httpConnection.getContentLength();
        currentProgressTotal = completeFileSize;

        BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
        // Overwrites any existing jar; the bin directory was created earlier by the version check.
        FileOutputStream fos = new FileOutputStream("bin/client.jar");
        BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
        byte[] data = new byte[1024];
        long downloadedFileSize = 0;
        int bytesRead;
        // Ends at end of stream, where read returns -1, or once stop has been called; each chunk
        // is reported before it is written.
        while(!stop && (bytesRead = in.read(data, 0, 1024)) >= 0){
            downloadedFileSize += bytesRead;
            currentLabelInfo = "Downloading the new client "+getFormattedProgress(downloadedFileSize, completeFileSize);
            currentProgressDone = downloadedFileSize;
            try {
                call();
            } catch (Exception ignored) { }
            bout.write(data, 0, bytesRead);
        }

        bout.close();
        in.close();
    }

    private String getFormattedProgress(long doneSize, long totalSize) {
        String[] suffixes = new String[]{"octets", "Ko", "Mo", "Go", "To"};

        double doneFormatted = doneSize;
        double totalFormatted = totalSize;
        int i = 0;

        // Scales by 1024 until the total is below 1024. For example, a total of 5,242,880 divides
        // twice to 5, so i is 2 and the unit is "Mo", and 2,621,440 done becomes 2.5, giving
        // "2.50/5.00 Mo" (the decimal separator follows the default locale).
        while(totalFormatted >= 1024.0){
            totalFormatted /= 1024.0;
            i++;
        }
        doneFormatted /= Math.pow(1024, i);

        return decimalFormat.format(doneFormatted)+"/"+decimalFormat.format(totalFormatted)+" "+suffixes[i];
    }

    @Override
    protected Object call() {
        // Task's update methods post the values to the FX thread, so the bound bar and text update
        // from this worker thread.
        updateMessage(currentLabelInfo);
        updateProgress(currentProgressDone, currentProgressTotal);
        return null;
    }

    public void stop(){
        // Read by the download loop, which stops after its current chunk.
        stop = true;
    }
}
