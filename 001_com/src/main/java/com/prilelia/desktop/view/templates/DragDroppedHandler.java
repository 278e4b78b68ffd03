/*
 * Consumes a drop event that reaches the template tree, marking it handled; templates change only
 * through the cell's own drop handling.
 */
package com.prilelia.desktop.view.templates;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

final class DragDroppedHandler implements EventHandler<DragEvent> {
    private TemplateTreePane owner;

    DragDroppedHandler(TemplateTreePane owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(DragEvent value) {
        value.consume();
    }
}
