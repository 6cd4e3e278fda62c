/*
 * Runs the JavaFX launcher window: a news pane sits above a bottom bar that holds a progress bar,
 * a Retry button and a Play button. At start it checks its own launcher jar, then the client jar.
 * Each check is an UpdateProcess run on one background thread, and its result comes back through a
 * listener and is applied on the FX thread. A freshly updated launcher jar is started in place of
 * this window; an up-to-date one moves on to the client check, and Play starts the client jar.
 * When a started jar's process ends, this application exits.
 */
package com.calneria.launcher;

import com.calneria.launcher.ui.NewsPane;
import com.calneria.launcher.ui.ProgressIndicatorBar;
import com.calneria.launcher.update.UpdateProcess;
import com.calneria.launcher.update.UpdateResult;
import com.calneria.launcher.utils.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher extends Application {

    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

    /**
     * One worker thread, so update checks, retries and the wait on a started jar run one at a time
     * in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final UpdateProcess launcherUpdateProcess = new UpdateProcess(Constants.LOCAL_LAUNCHER_BIN_PATH);
    private final UpdateProcess clientUpdateProcess = new UpdateProcess(Constants.LOCAL_CLIENT_BIN_PATH);
    /**
     * Holds the process last passed to startUpdateProcess; Retry and stop() act on it, so after
     * the launcher check passes they target the client process.
     */
    private UpdateProcess runningProcess;

    private final NewsPane newsPane = new NewsPane();
    private final ProgressIndicatorBar progressIndicatorBar = new ProgressIndicatorBar();
    private final Button retryUpdateButton = new Button("Retry");
    private final Button playButton = new Button("Play");

    @Override
    public void start(Stage primaryStage) {
        LOGGER.info("Calneria game launcher is starting");

        Scene scene = createScene();

        primaryStage.setTitle(Constants.CALNERIA_LAUNCHER_APPLICATION_TITLE);
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.show();

        // Listeners are attached before the launcher update is submitted, so its result is never
        // dispatched before anyone is listening.
        attachListeners(primaryStage);
        newsPane.loadNews();
        startUpdateProcess(launcherUpdateProcess);
    }

    private Scene createScene() {
        HBox.setHgrow(progressIndicatorBar, Priority.ALWAYS);
        configureButtonUI(playButton, retryUpdateButton);
        playButton.setDisable(true);
        retryUpdateButton.setVisible(false);
        HBox bottomPane = new HBox(progressIndicatorBar, retryUpdateButton, playButton);

        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(newsPane);
        borderPane.setBottom(bottomPane);

        return new Scene(borderPane);
    }

    private void attachListeners(Stage primaryStage) {
        // Play is shown exactly when Retry is hidden, and each button's managed flag follows its
        // visibility, so a hidden button leaves no gap in the bottom bar.
        playButton.visibleProperty().bind(retryUpdateButton.visibleProperty().not());
        playButton.managedProperty().bind(playButton.visibleProperty());
        retryUpdateButton.managedProperty().bind(retryUpdateButton.visibleProperty());
        playButton.setOnAction(event -> launchJar(Constants.LOCAL_CLIENT_BIN_PATH, primaryStage));
        // Resubmits whichever process is current; this reruns its whole check rather than resuming
        // a partial download.
        retryUpdateButton.setOnAction(event -> executorService.submit(runningProcess::retry));

        // adding a listener to properly handle launcher update process result
        launcherUpdateProcess.addListener(updateResult -> Platform.runLater(() -> {
            // Results are dispatched on the worker thread, hence Platform.runLater. UP_TO_DATE
            // chains into the client check, UPDATED starts the newly written launcher jar in place
            // of this one, and FAILED leaves Retry visible.
            if (updateResult == UpdateResult.UP_TO_DATE) {
                retryUpdateButton.setVisible(false);
                startUpdateProcess(clientUpdateProcess);
            } else if (updateResult == UpdateResult.UPDATED) {
                retryUpdateButton.setVisible(false);
                launchJar(Constants.LOCAL_LAUNCHER_BIN_PATH, primaryStage);
            } else {
                retryUpdateButton.setVisible(true);
            }
        }));
        // Play is enabled whatever the outcome, but on FAILED Retry is shown, and because Play's
        // visibility is bound to the opposite of Retry's, Play stays hidden until a later result
        // hides Retry.
        clientUpdateProcess.addListener(updateResult -> Platform.runLater(() -> {
            boolean updatedSucceed = updateResult != UpdateResult.FAILED;
            playButton.setDisable(false);
            retryUpdateButton.setVisible(!updatedSucceed);
        }));
        primaryStage.setOnCloseRequest(event -> exit());
    }

    private void startUpdateProcess(UpdateProcess updateProcess) {
        // The progress bar is rebound to each new process, so it follows the launcher check first
        // and the client check next.
        runningProcess = updateProcess;
        progressIndicatorBar.bindProgress(runningProcess.progressProperty(), runningProcess.messageProperty());
        executorService.submit(updateProcess);
    }

    @Override
    public void stop() {
        // Only raises a flag; a running download stops before its next read and then reports
        // FAILED because the byte counts no longer match.
        runningProcess.stop();
    }

    private void configureButtonUI(Button... buttons) {
        for (Button button : buttons) {
            button.setPrefWidth(80);
            button.setMaxHeight(50);
            HBox.setMargin(button, new Insets(5));
        }
    }

    private void launchJar(String localJarPath, Stage primaryStage) {

        String jarName = Constants.extractNameFromLocalJarPath(localJarPath, false);
        Runtime runtime = Runtime.getRuntime();
        try {
            // Passing an argument array to exec means a jar path containing spaces is kept as one
            // argument.
            String[] command = {Constants.getJrePath(), "-jar", localJarPath};
            Process process = runtime.exec(command);

            primaryStage.hide();
            LOGGER.info("{} successfully launched with {}", jarName, command);
            // The wait runs on the worker thread so the FX thread stays free; this launcher exits
            // when the child process ends.
            executorService.submit(() -> {
                waitForProcessAndExit(jarName, process);
            });
        } catch (Exception e) {
            LOGGER.error("Could not launch the jar {}", localJarPath, e);
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    String.format("An error occurred while launching %s:\n%s", jarName, e.getMessage()), ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
        }
    }

    private void waitForProcessAndExit(String jarName, Process process) {
        try {
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                LOGGER.info("{} exited successfully.", jarName);
            } else {
                LOGGER.error("{} exited with error code: {}", jarName, exitCode);
            }
        } catch (Exception e) {
            LOGGER.error("Could not wait for the {} process", jarName, e);
        }
        // Exits whether the child ended cleanly, with an error code, or the wait itself failed.
        exit();
    }

    private void exit() {
        Platform.exit();
        // System.exit is also needed because the executor's worker thread is not a daemon and
        // would otherwise keep the JVM alive.
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
