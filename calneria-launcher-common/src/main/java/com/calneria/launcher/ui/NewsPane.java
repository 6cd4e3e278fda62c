/*
 * Shows the game portal's launcher news page in an embedded web view, covered by a grey spinner
 * until content arrives. loadNews fetches the HTML and rewrites it on a background thread. It then
 * hands the HTML to the web engine on the FX thread and removes the spinner. Once the engine
 * finishes loading, link clicks are sent to the system browser and image clicks are suppressed. A
 * single background thread serves both the fetch and the browser openings.
 */
package com.calneria.launcher.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class NewsPane extends StackPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewsPane.class);

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final Pane loadingPane = createLoadingPane();
    private final WebView webView = new WebView();

    public NewsPane() {
        setupListeners();
        // The loading pane is added last so it sits above the web view in the stack until loadNews
        // removes it.
        getChildren().setAll(webView, loadingPane);
    }

    private Pane createLoadingPane() {
        StackPane loadingPane = new StackPane();
        loadingPane.setStyle("-fx-background-color: rgb(204,204,204);");
        loadingPane.getChildren().add(new ProgressIndicator());
        return loadingPane;
    }

    private void setupListeners() {
        WebEngine webEngine = webView.getEngine();
        // Runs on every state change of the load worker; only SUCCEEDED continues, when the DOM of
        // the loaded content is available.
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState != Worker.State.SUCCEEDED) {
                return;
            }
            org.w3c.dom.Document document = webEngine.getDocument();

            EventListener openInBrowserListener = event -> {
                HTMLAnchorElement anchorElement = (HTMLAnchorElement) event.getCurrentTarget();
                String href = anchorElement.getHref();
                // Root-relative hrefs are made absolute against the portal, e.g. /news/42 becomes
                // the portal base followed by news/42; other hrefs are used unchanged.
                String url = href.startsWith("/") ? ("https://www.game-portal.example/" + href.substring(1)) : href;
                // Desktop.browse runs on the background thread so the FX thread does not wait for
                // the browser to open.
                executorService.submit(() -> {
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                    } catch (IOException | URISyntaxException e) {
                        LOGGER.error("Error during the browser opening of a news article: {}", url, e);
                    }
                });
            };

            // adds to all links the opening in the default browser when clicking on them
            NodeList anchors = document.getElementsByTagName("a");
            for (int i = 0; i < anchors.getLength(); i++) {
                HTMLAnchorElement anchorElement = (HTMLAnchorElement) anchors.item(i);
                // Anchors whose href starts with data:image get no handler, so inline image data
                // is never passed to the browser.
                if (!anchorElement.getHref().startsWith("data:image")) {
                    ((EventTarget) anchors.item(i)).addEventListener("click", openInBrowserListener, false);
                }
            }

            // prevent image opening
            NodeList images = document.getElementsByTagName("img");
            for (int i = 0; i < images.getLength(); i++) {
                ((EventTarget) images.item(i)).addEventListener("click", Event::preventDefault, false);
            }
        });
    }

    public void loadNews() {
        executorService.submit(() -> {
            try {
                // maxBodySize(0) removes Jsoup's body size limit, so a long page is not cut off.
                Document document = Jsoup.connect("https://www.game-portal.example/articles/launcher").maxBodySize(0).get();

                // convert relative stylesheet links to absolute ones in the current document
                Element header = document.head();
                Elements links = header.getElementsByTag("link");
                for (Element link : links) {
                    // Only links with rel stylesheet are rewritten; every other link element keeps
                    // its href.
                    if (link.attr("rel").equals("stylesheet")) {
                        String href = link.attr("href");
                        if (href.startsWith("/")) {
                            link.attr("href", "https://www.game-portal.example/" + href.substring(1));
                        }
                    }
                }

                // The web engine and the scene graph must be changed on the FX thread, so both
                // steps go through runLater.
                Platform.runLater(() -> {
                    webView.getEngine().loadContent(document.outerHtml());
                    getChildren().remove(loadingPane);
                });
            } catch (Exception e) {
                // On failure the spinner stays in place and no news is shown.
                LOGGER.error("Error during the news loading", e);
            }
        });
    }
}
