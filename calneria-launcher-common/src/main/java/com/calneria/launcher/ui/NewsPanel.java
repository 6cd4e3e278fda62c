/*
 * Shows a news web page inside the panel, with a translucent loading overlay stacked above the web
 * view until content is handed over. The constructor builds the overlay and registers a load
 * listener on the engine before starting a background thread. That thread fetches the page with
 * Jsoup, rewrites root-relative stylesheet links to absolute ones, then loads the HTML into the
 * engine on the FX thread and removes the overlay. When a load succeeds, the listener hooks anchor
 * clicks so that each link opens in the system browser, and it cancels the default action of
 * clicks on images.
 */
package com.calneria.launcher.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Added after the web view, so the StackPane draws it on top and it hides the view while loading.
 */
public class NewsPanel extends StackPane {

    private final WebView webView = new WebView();
    /**
     * Added after the web view, so the StackPane draws it on top and it hides the view while
     * loading.
     */
    private final VBox loadingPane = new VBox();

    private final WebEngine webEngine = webView.getEngine();

    public NewsPanel() {
        initLoadingPane();
        initWebEngine();
        // The listener is registered first, so the load started from this thread is observed; the
        // network fetch runs off the FX thread so the UI keeps responding.
        new Thread(this::initNewsPane).start();
        getChildren().addAll(webView, loadingPane);
    }

    private void initLoadingPane() {
        ProgressIndicator loadingIcon = new ProgressIndicator();
        loadingPane.setAlignment(Pos.CENTER);
        // A light grey at 60% opacity, so the view behind remains faintly visible.
        loadingPane.setBackground(new Background(new BackgroundFill(Color.gray(0.8, 0.6),
                CornerRadii.EMPTY, Insets.EMPTY)));
        loadingPane.getChildren().add(loadingIcon);
    }

    private void initNewsPane() {
        try {
            // A max body size of 0 lifts Jsoup's size limit, so long pages are not truncated.
            Document document = Jsoup.connect("https://www.game-portal.example/articles/launcher").maxBodySize(0).get();
            Element header = document.head();
            Elements links = header.getElementsByTag("link");
            for (Element link : links) {
                if (link.attr("rel").equals("stylesheet")) {
                    String href = link.attr("href");
                    // The content is later loaded as a string with no base URL, so root-relative
                    // links would not resolve; for example "/css/main.css" becomes the site root
                    // followed by "css/main.css", because substring(1) drops the leading slash.
                    if(href.startsWith("/")) {
                        link.attr("href", "https://www.game-portal.example/" + href.substring(1));
                    }
                }
            }
            // Scene and engine changes must happen on the FX thread; the overlay is removed as
            // soon as loading starts, not when it finishes.
            Platform.runLater(() -> {
                webEngine.loadContent(document.outerHtml());
                getChildren().remove(loadingPane);
            });
        } catch (IOException e) {
            // On a fetch failure nothing is loaded and the overlay stays in place.
            e.printStackTrace();
        }
    }

    private void initWebEngine() {
        webEngine.getLoadWorker().stateProperty()
                .addListener((observable, oldState, newState) -> {
                    // Runs on every successful load, attaching listeners to that load's new
                    // document.
                    if(newState == Worker.State.SUCCEEDED) {
                        org.w3c.dom.Document document = webEngine.getDocument();
                        EventListener listener = event -> {
                            // The current target is the anchor the listener was registered on,
                            // even when the click lands on a nested child such as an image.
                            HTMLAnchorElement anchorElement = (HTMLAnchorElement) event.getCurrentTarget();
                            String href = anchorElement.getHref();
                            String url = href;
                            if (href.startsWith("/")) {
                                url = "https://www.game-portal.example/" + href.substring(1);
                            }
                            String finalUrl = url;
                            // Opening the browser runs on its own thread so the desktop call does
                            // not block event handling.
                            new Thread(() -> {
                                try {
                                    Desktop.getDesktop().browse(new URI(finalUrl));
                                } catch (IOException | URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            }).start();
                        };
                        //Redirection links to the system default browser
                        NodeList anchors = document.getElementsByTagName("a");
                        for (int i = 0; i < anchors.getLength(); i++) {
                            HTMLAnchorElement anchorElement = (HTMLAnchorElement) anchors.item(i);
                            // Skips anchors with no href and those whose href is an inline
                            // data:image.
                            if (anchorElement.getHref() != null && !anchorElement.getHref().startsWith("data:image")) {
                                ((EventTarget) anchors.item(i)).addEventListener("click", listener,
                                        false);
                            }
                        }
                        //Clicks on images do nothing
                        NodeList images = document.getElementsByTagName("img");
                        for (int i = 0; i < images.getLength(); i++) {
                            ((EventTarget) images.item(i)).addEventListener("click", Event::preventDefault, false);
                        }
                        webView.setVisible(true);
                    }
                    });

    }

}
