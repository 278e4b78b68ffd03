/*
 * Replaces an alert's content with a vertical box that starts with the alert text and can take
 * more rows. It also binds extra buttons to actions that run when the alert's result becomes that
 * button.
 */
package com.prilelia.desktop.controller;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The window of {@code DialogUtils.showMessage(String, ResourceBundle, ControllerConfigurator)}: rows can be added
 * under the message, and buttons that run an action and close the window.
 */
public final class ErrorController {

    private final Alert alert;

    private final VBox rows;

    /**
     * Only buttons added by addButton have an entry; any other result finds none and runs nothing.
     */
    private final Map<ButtonType, Runnable> actions = new HashMap<>();

    public ErrorController(Alert alert) {
        this.alert = alert;
        // The content text is copied into a wrapping label because setting the content node hides
        // the plain content text.
        Label message = new Label(alert.getContentText());
        message.setWrapText(true);
        this.rows = new VBox(8, message);
        alert.getDialogPane().setContent(rows);
        alert.resultProperty().addListener((observable, oldResult, result) -> {
            Runnable action = actions.get(result);
            if (action != null) {
                action.run();
            }
        });
    }

    public void addRow(Node node) {
        rows.getChildren().add(node);
    }

    public void addButton(String text, Runnable action) {
        // Each call makes a new ButtonType, so the same text twice yields two buttons with
        // separate actions.
        ButtonType button = new ButtonType(text, ButtonBar.ButtonData.OTHER);
        actions.put(button, action);
        alert.getButtonTypes().add(button);
    }
}
