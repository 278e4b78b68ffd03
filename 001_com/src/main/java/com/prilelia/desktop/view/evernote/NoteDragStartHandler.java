/*
 * Starts a copy drag of the notes selected in the notes list when a drag gesture begins. It takes
 * a copy of the selection, clears the selection and hides the detail popover. It then opens a drag
 * on the list view, using an image and string content built from the joined notes. It also stores
 * a preview of the dragged notes in a shared static slot that the drop side can read.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.NoteDragPreview;
import com.prilelia.desktop.model.db.Note;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

final class NoteDragStartHandler implements EventHandler<MouseEvent> {
    private EvernoteListView listView;

    NoteDragStartHandler(EvernoteListView listView) {
        this.listView = listView;
    }

    @Override
    public final void handle(MouseEvent mouseEvent) {
        // Copied before clearSelection runs, because the selected-items list is live and would
        // otherwise be empty by the time it is used.
        final List<Note> selectedItems = new ArrayList<>(listView.listViewNotes.getSelectionModel().getSelectedItems());

        listView.listViewNotes.getSelectionModel().clearSelection();

        listView.detailPopOver.hide();

        final Dragboard dragboard = listView.startDragAndDrop(TransferMode.COPY);
        dragboard.setDragView(DialogUtils.createDragImage(ContactTextUtils.joinObjects(selectedItems), 100, 50));
        dragboard.getDragView();

        DragDropContainer.preview = new NoteDragPreview(selectedItems);

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(ContactTextUtils.joinObjects(selectedItems));
        dragboard.setContent(clipboardContent);

        mouseEvent.consume();
    }
}
