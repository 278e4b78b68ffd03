/*
 * Attaches a popup to a button. Each click builds a new auto-hiding popup around fresh provider
 * content, styled popup-window and placed at the button's top-left screen corner.
 */
package com.prilelia.desktop.view;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Popup;

public class PopupButton {

    public PopupButton(Button button, PopupContentProvider provider) {
        button.setOnMouseClicked((event) -> {
            Popup popup = new Popup();
            popup.setAutoHide(true);
            // Consumes the click that hides the popup, so it does not also reach the node
            // underneath.
            popup.setConsumeAutoHidingEvents(true);
            Node contentNode = provider.getContent();
            contentNode.getStyleClass().add("popup-window");
            popup.getContent().add(contentNode);
            Point2D point = button.localToScreen(0.0, 0.0);
            popup.show(button, point.getX(), point.getY());
        });
    }

    public PopupButton() {}
}
