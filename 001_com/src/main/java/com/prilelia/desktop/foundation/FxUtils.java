package com.prilelia.desktop.foundation;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Helpers of the e-mail view: copyable texts, placeholders.
 */
public final class FxUtils {

    private FxUtils() {
    }

    /** Gives the label a context menu that copies its text. */
    public static <T extends Labeled> T withCopyMenu(T label, LayoutContext context) {
        return withCopyText(label, context, label.getText());
    }

    /** Gives the node a context menu that copies the text. */
    public static <T extends Node> T withCopyText(T node, LayoutContext context, String text) {
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, new CopyableNodeHandler(null, node, text, context.bundle));
        return node;
    }

    public static VBox createVBox(int spacing, Node... children) {
        return new VBox(spacing, children);
    }

    public static Hyperlink createLinkButton(String text, EventHandler<ActionEvent> onAction) {
        Hyperlink link = new Hyperlink(text);
        link.setOnAction(onAction);
        return link;
    }
}
