/*
 * Lets the user reorder the items of a ReorderableListView by drag and drop. The source cell
 * stores its item in the view's draggedItem field. The cell it is dropped on moves the item to its
 * own index, selects it and calls nodeMoved. Drag done clears draggedItem again.
 */
package com.prilelia.desktop.view;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Cell of a {@link ReorderableListView}: shows the node made for its item and lets the user drag the item to another position.
 */
public class ReorderableListCell<T> extends ListCell<T> {

	private final ReorderableListView<T> listView;

	public ReorderableListCell(ReorderableListView<T> listView) {
		this.listView = listView;

		setOnDragDetected(event -> {
			if (getItem() == null) {
				return;
			}
			listView.draggedItem = getItem();
			Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
			ClipboardContent content = new ClipboardContent();
			// A drag needs dragboard content; the drop reads draggedItem, not this index.
			content.putString(String.valueOf(getIndex()));
			dragboard.setContent(content);
			event.consume();
		});

		setOnDragOver(event -> {
			// Accepts only drags started by a cell (draggedItem set), and not a drop onto the
			// source cell itself.
			if (listView.draggedItem != null && event.getGestureSource() != this) {
				event.acceptTransferModes(TransferMode.MOVE);
			}
			event.consume();
		});

		setOnDragDropped(event -> {
			T dragged = listView.draggedItem;
			boolean success = false;
			if (dragged != null) {
				ObservableList<T> items = listView.getItems();
				// An empty cell moves the item to the end. Example: [A,B,C], A dropped on C gives
				// target 2, then [B,C] after removal, then [B,C,A].
				int target = getItem() == null ? items.size() - 1 : items.indexOf(getItem());
				items.remove(dragged);
				items.add(Math.min(Math.max(target, 0), items.size()), dragged);
				listView.getSelectionModel().select(dragged);
				if (listView.nodeMoved != null) {
					listView.nodeMoved.nodeMoved();
				}
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});

		// Cleared so a later drag that no cell started is not accepted.
		setOnDragDone(event -> listView.draggedItem = null);
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null || listView.nodeForItem == null) {
			setGraphic(null);
		} else {
			setGraphic(listView.nodeForItem.createNode(item));
		}
		setText(null);
	}
}
