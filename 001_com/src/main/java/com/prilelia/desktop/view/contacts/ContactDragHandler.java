/*
 * Starts a copy drag of the contacts selected in the list view. It snapshots the selection as
 * ContactDetails, clears the selection and hides the details pop-over. It then fills the Dragboard
 * with a rendered drag image and with the contacts joined as plain text. The same snapshot is
 * stored in the static DragDropContainer.preview, where any code that reads it can reach it.
 */
package com.prilelia.desktop.view.contacts;

import com.prilelia.desktop.foundation.ContactDragPreview;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

final class ContactDragHandler implements EventHandler<MouseEvent> {
    private ContactListView view;

    ContactDragHandler(ContactListView view) {
        this.view = view;
    }

    @Override
    public final void handle(MouseEvent me) {
        // The selection is copied into a new list before clearSelection, because getSelectedItems
        // is a live view of the selection and would be empty afterwards.
        final List<ContactDetails> listDetails = view.listViewContacts.getSelectionModel().getSelectedItems().stream()
                .map(ContactDetails::new).collect(Collectors.toList());
        view.listViewContacts.getSelectionModel().clearSelection();
        view.detailsPopOver.hide();

        final Dragboard dragboard = view.startDragAndDrop(TransferMode.COPY);

        int maxLength = 100;
        int maxLines = 50;
        final Image image = DialogUtils.createDragImage(ContactTextUtils.joinObjects(listDetails), maxLength, maxLines);
        dragboard.setDragView(image);

        DragDropContainer.preview = new ContactDragPreview(listDetails, dragboard.getDragView());

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(ContactTextUtils.joinObjects(listDetails));
        dragboard.setContent(clipboardContent);
        me.consume();
    }

}
