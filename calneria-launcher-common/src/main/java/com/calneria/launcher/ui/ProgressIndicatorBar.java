/*
 * Lays a text label over a progress bar that stretches to fill the pane's width, and binds both to
 * outside read-only properties such as a task's progress and message.
 */
package com.calneria.launcher.ui;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class ProgressIndicatorBar extends StackPane {
    private static final int DEFAULT_LABEL_PADDING = 5;

    private final ProgressBar progressBar = new ProgressBar();
    private final Text progressText = new Text();

    public ProgressIndicatorBar() {
        setupUI();
    }

    private void setupUI() {
        // The bounds are read while the text still holds its initial content, so the minimum size
        // is those bounds plus 5 units of padding on each side, 10 in total.
        Bounds textBoundsInLocal = progressText.getBoundsInLocal();
        int padding = 2 * DEFAULT_LABEL_PADDING;
        progressBar.setMinHeight(textBoundsInLocal.getHeight() + padding);
        progressBar.setMinWidth(textBoundsInLocal.getWidth() + padding);
        // MAX_VALUE lets the bar grow with the pane, which the launcher sets to always grow
        // horizontally.
        progressBar.setMaxWidth(Double.MAX_VALUE);
        getChildren().setAll(progressBar, progressText);
        // Sets this pane's margin for use inside an HBox; it has no effect in other parents.
        HBox.setMargin(this, new Insets(5));
    }

    public void bindProgress(ReadOnlyDoubleProperty progressProperty, ReadOnlyStringProperty textProperty) {
        // Once bound, neither property can be set directly; JavaFX throws if a bound property is
        // set.
        progressBar.progressProperty().bind(progressProperty);
        progressText.textProperty().bind(textProperty);
    }

    public ProgressBar getBar() {
        return progressBar;
    }

    public Text getText() {
        return progressText;
    }
}
