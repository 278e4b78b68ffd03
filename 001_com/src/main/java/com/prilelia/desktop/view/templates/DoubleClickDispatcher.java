/*
 * Wraps a tree cell's event dispatcher so that a primary-button double click opens the editor for
 * each selected template item through the owning pane. Every other event passes unchanged to the
 * wrapped dispatcher.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.TemplateOrder;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class DoubleClickDispatcher implements EventDispatcher {
    private final EventDispatcher next;
    private TemplateTreePane owner;

    public DoubleClickDispatcher(TemplateTreePane owner, EventDispatcher next) {
        this.owner = owner;
        this.next = next;
    }

    @Override
    public final Event dispatchEvent(Event event, EventDispatchChain tail) {
        // Press, release and click events all match once the click count is at least two, so all
        // three are consumed below. The editor opens only on the click itself, and only if nothing
        // consumed it earlier.
        if (event instanceof MouseEvent && ((MouseEvent)event).getButton() == MouseButton.PRIMARY && ((MouseEvent)event).getClickCount() >= 2) {
            if (!event.isConsumed() && event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                ObservableList<TreeItem<TemplateItemValue>> observableList = owner.treeView.getSelectionModel().getSelectedItems();
                for (var item : observableList) {
                    TemplateOrder order = ((TemplateItemValue)item.getValue()).order;
                    owner.openEditor(order);
                }
            }
            event.consume();
        }
        return next.dispatchEvent(event, tail);
    }
}
