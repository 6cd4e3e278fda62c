/*
 * Drives the launcher's news pane and update process end to end against a local HTTPS server that
 * startServer runs as a child Java process, serving the static served folder. That folder and the
 * server process are shared by every test, while each test gets its own local folder for the jar
 * it updates. JavaFX work goes through onFx, which queues a callable on the FX thread and waits
 * for its result. Update runs go through runAsync, and the process's listener feeds its results
 * into a queue that is polled with a timeout. One test stops and restarts the shared server, so
 * later tests rely on startServer having brought it back.
 */
package com.calneria.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calneria.launcher.ui.NewsPane;
import com.calneria.launcher.update.UpdateProcess;
import com.calneria.launcher.update.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The launcher's jobs through its own classes, against the stand-in game servers of stubs/
 * (reached through the hosts-file and trust-store settings that surefire hands to this JVM).
 */
class LauncherJobsTest {

    /**
     * Bounds, in seconds, the server start-up poll, the news load, each onFx call and each result
     * poll.
     */
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Static so one folder serves all tests; the unserved-jar test writes into it while the server
     * runs, and the server reads files per request.
     */
    @TempDir
    static Path served;
    /**
     * Reassigned whenever a test restarts the server, so stopServer destroys whichever process is
     * current.
     */
    private static Process server;

    @TempDir
    Path local;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        Files.createDirectories(served.resolve("articles"));
        // Resolved against the parent of the working directory, where the repository's stubs
        // folder sits.
        Files.copy(Path.of("../stubs/site/articles/launcher"), served.resolve("articles/launcher"));
        Files.createDirectories(served.resolve("bin"));
        // 19 characters repeated 1000 times gives 19 000 bytes of known content, which the
        // download tests compare byte for byte.
        Files.write(served.resolve("bin/launcher.jar"), "launcher jar served".repeat(1000).getBytes());
        startServer();
        // Must run once per JVM before any Platform.runLater in onFx; a second call throws
        // IllegalStateException.
        Platform.startup(() -> { });
    }

    private static void startServer() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs from the parent folder because GameServer opens stubs/stubs.p12 by a relative path;
        // inheritIO puts its output in the test log.
        server = new ProcessBuilder(java, "stubs/GameServer.java", served.toString())
                .directory(new File("..")).inheritIO().start();
        // 30 * 1000L is done in long, giving a 30 000 ms deadline.
        long deadline = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000L;
        while (true) {
            // Connecting succeeds only once the server has bound port 443; try-with-resources
            // closes the probe socket at once.
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    // After the deadline the last connection failure is rethrown, so setup or the
                    // restarting test fails instead of looping.
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void loadsTheNewsWithItsStylesheetMadeAbsolute() throws Exception {
        // WebView must be created on the FX thread, so NewsPane is built there too.
        NewsPane newsPane = onFx(NewsPane::new);
        WebView webView = (WebView) newsPane.getChildren().get(0);
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        onFx(() -> {
            // Added in the same FX task as loadNews, so the SUCCEEDED transition cannot happen
            // before the listener exists.
            webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    loaded.complete(null);
                }
            });
            newsPane.loadNews();
            return null;
        });
        // Waits on the test thread; blocking the FX thread would stop the load from finishing.
        loaded.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        assertEquals("CalneRia news", onFx(webView.getEngine()::getTitle));
        Element stylesheet = (Element) onFx(() -> webView.getEngine().getDocument().getElementsByTagName("link").item(0));
        assertEquals("https://www.game-portal.example/css/news.css", onFx(() -> stylesheet.getAttribute("href")));
        // The load must leave the WebView as the pane's only child.
        assertEquals(List.of(webView), onFx(() -> List.copyOf(newsPane.getChildren())));
    }

    @Test
    void downloadsAMissingJarThenFindsItUpToDate() throws Exception {
        Path jar = local.resolve("launcher.jar");
        // The jar is absent at first, so the first run has to download it.
        assertEquals(UpdateResult.UPDATED, runUpdate(new UpdateProcess(jar.toString())));
        assertArrayEquals(Files.readAllBytes(served.resolve("bin/launcher.jar")), Files.readAllBytes(jar));

        // A fresh process on the same path, with the downloaded file in place, must report
        // UP_TO_DATE.
        assertEquals(UpdateResult.UP_TO_DATE, runUpdate(new UpdateProcess(jar.toString())));
    }

    @Test
    void failsWhenTheServerDoesNotServeTheJarThenRetryUpdatesOnceItDoes() throws Exception {
        // Empty local jar with no bin/unserved.jar served, so the server's md5 request answers
        // 404.
        Path jar = Files.createFile(local.resolve("unserved.jar"));
        UpdateProcess updateProcess = new UpdateProcess(jar.toString());
        // Listening before the first run lets the one queue receive both FAILED and the later
        // UPDATED.
        BlockingQueue<UpdateResult> results = listen(updateProcess);

        CompletableFuture.runAsync(updateProcess);
        assertEquals(UpdateResult.FAILED, results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        assertTrue(onFx(updateProcess::getMessage).contains("the server is unavailable"));

        Path servedJar = Files.write(served.resolve("bin/unserved.jar"), "unserved jar now served".getBytes());
        CompletableFuture.runAsync(updateProcess::retry);
        assertEquals(UpdateResult.UPDATED, results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(servedJar), Files.readAllBytes(jar));
    }

    @Test
    void failsWhenTheServerIsDownDuringTheDownloadThenRetryDownloadsAgain() throws Exception {
        Path jar = local.resolve("launcher.jar");
        UpdateProcess updateProcess = new UpdateProcess(jar.toString());
        BlockingQueue<UpdateResult> results = listen(updateProcess);

        server.destroy();
        // Waits for exit so the next run's connections are refused.
        server.waitFor();
        try {
            CompletableFuture.runAsync(updateProcess);
            assertEquals(UpdateResult.FAILED, results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS));
            assertTrue(onFx(updateProcess::getMessage).contains("Error during the launcher download"));
        } finally {
            // Restarts in finally so that a failed assertion still leaves the server up for the
            // remaining tests.
            startServer();
        }
        CompletableFuture.runAsync(updateProcess::retry);
        assertEquals(UpdateResult.UPDATED, results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(served.resolve("bin/launcher.jar")), Files.readAllBytes(jar));
    }

    @Test
    void failsWithAPermissionErrorWhenTheJarCannotBeRead() throws Exception {
        // A folder where the jar file is expected makes the run fail with the permission message.
        Path folder = Files.createDirectory(local.resolve("launcher.jar"));
        UpdateProcess updateProcess = new UpdateProcess(folder.toString());

        assertEquals(UpdateResult.FAILED, runUpdate(updateProcess));
        assertTrue(onFx(updateProcess::getMessage).contains("check the folder permissions"));
    }

    private static BlockingQueue<UpdateResult> listen(UpdateProcess updateProcess) {
        BlockingQueue<UpdateResult> results = new LinkedBlockingQueue<>();
        updateProcess.addListener(results::add);
        return results;
    }

    /**
     * Gives null when no result arrives within the timeout, so the caller's assertEquals then
     * fails.
     */
    private static UpdateResult runUpdate(UpdateProcess updateProcess) throws InterruptedException {
        BlockingQueue<UpdateResult> results = listen(updateProcess);
        CompletableFuture.runAsync(updateProcess);
        return results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Exceptions from the callable come back wrapped in ExecutionException; called from the FX
     * thread it would only time out, since the task runs after the caller returns.
     */
    private static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
