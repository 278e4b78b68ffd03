/*
 * Consumes the drag-done event on the template tree, marking it handled; no other work is done.
 */
package com.prilelia.desktop.view.templates;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

final class DragDoneHandler implements EventHandler<DragEvent> {
    private TemplateTreePane owner;

    DragDoneHandler(TemplateTreePane owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(DragEvent value) {
        value.consume();
    }
}
