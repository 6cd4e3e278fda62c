/*
 * JavaFX entry point that builds the launcher window: a news view above a bottom row holding a
 * progress bar, a Retry button and a Play button. start builds the scene, shows the stage and
 * wires the listeners. It then starts the news load and hands the update task to a single
 * background thread. The update task's boolean result decides which button is shown, and its
 * progress and message properties drive the bar. Play starts the client jar as a separate process
 * and, once that succeeds, ends the launcher.
 */
package com.calneria.launcher;

import com.calneria.launcher.ui.NewsPane;
import com.calneria.launcher.ui.ProgressIndicatorBar;
import com.calneria.launcher.update.ClientUpdateProcess;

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
     * Single worker thread that runs the update task, which start submits as its last step.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final ClientUpdateProcess clientUpdateProcess = new ClientUpdateProcess();
    private final NewsPane newsPane = new NewsPane();
    private final ProgressIndicatorBar progressIndicatorBar = new ProgressIndicatorBar();
    private final Button retryUpdateButton = new Button("Retry");
    private final Button playButton = new Button("Play");

    @Override
    public void start(Stage primaryStage) {
        LOGGER.info("Calneria game launcher is starting");

        Scene scene = createScene();

        primaryStage.setTitle("CalneRia Launcher");
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.show();

        attachListeners(primaryStage);

        newsPane.loadNews();
        // The task is submitted only after attachListeners has registered the result listener, so
        // the first result reaches the buttons.
        executorService.submit(clientUpdateProcess);
    }

    private void attachListeners(Stage primaryStage) {
        playButton.setOnAction(event -> launchGame());
        retryUpdateButton.setOnAction(event -> clientUpdateProcess.retry());
        // Binding managed to visible makes the hidden Retry button take no space in the HBox, so
        // Play stays at the right edge without a gap.
        retryUpdateButton.managedProperty().bind(retryUpdateButton.visibleProperty());
        // On true, Play is enabled and shown and Retry is hidden; on false, Play is enabled but
        // hidden and Retry is shown.
        clientUpdateProcess.addListener(updateSucceed -> {
            playButton.setDisable(false);
            playButton.setVisible(updateSucceed);
            retryUpdateButton.setVisible(!updateSucceed);
        });
        progressIndicatorBar.bindProgress(clientUpdateProcess.progressProperty(), clientUpdateProcess.messageProperty());
        // Closing the window goes through exit, which ends the whole JVM and not only the FX
        // toolkit.
        primaryStage.setOnCloseRequest(event -> exit());
    }

    @Override
    public void stop() {
        // Sets the update's stop flag, so a running download loop ends before its next chunk.
        clientUpdateProcess.stop();
    }

    private Scene createScene() {
        HBox.setHgrow(progressIndicatorBar, Priority.ALWAYS);
        configureButtonUI(playButton, retryUpdateButton);
        // Play starts disabled and Retry hidden until the first update result arrives.
        playButton.setDisable(true);
        retryUpdateButton.setVisible(false);
        HBox bottomPane = new HBox(progressIndicatorBar, retryUpdateButton, playButton);

        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(newsPane);
        borderPane.setBottom(bottomPane);
        return new Scene(borderPane);
    }

    private void configureButtonUI(Button... buttons) {
        for (Button button : buttons) {
            button.setPrefWidth(80);
            button.setMaxHeight(50);
            HBox.setMargin(button, new Insets(5));
        }
    }

    private void launchGame() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // The relative bin path resolves against the launcher's working directory, the same
            // place the update writes the jar.
            runtime.exec("java -jar bin/client.jar");
            LOGGER.info("Game successfully launched");
            // The launcher exits as soon as the process has started; it does not wait for the
            // client.
            exit();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "An error occurred while launching the game client:\n" + e.getMessage(), ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
            LOGGER.error("Error during the binary file launch", e);
        }
    }

    private void exit() {
        Platform.exit();
        // System.exit follows Platform.exit because the non-daemon executor threads would
        // otherwise keep the JVM running.
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
