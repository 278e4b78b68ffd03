/*
 * Renders each notebook list row as plain text: the notebook's title, or an empty string when the
 * cell holds no item.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.model.db.NoteBook;

import javafx.scene.control.ListCell;

final class NoteBookListCell extends ListCell<NoteBook> {

    private NoteBookCellFactory factory;

    NoteBookListCell(NoteBookCellFactory factory) {
        super();
        this.factory = factory;
    }

    @Override
    protected final void updateItem(NoteBook noteBook, boolean empty) {
        super.updateItem(noteBook, empty);

        // Cells are reused, so the empty branch clears text left over from an earlier notebook.
        if (empty) {
            setText("");
        } else {
            setText(noteBook.getTitle());
        }
    }
}
