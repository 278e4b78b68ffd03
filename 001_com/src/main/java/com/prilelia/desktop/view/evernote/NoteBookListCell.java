package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.model.db.NoteBook;

import javafx.scene.control.ListCell;

final class NoteBookListCell extends ListCell<NoteBook> {

    private NoteBookCellFactory listView;

    NoteBookListCell(NoteBookCellFactory listView) {
        super();
        this.listView = listView;
    }

    @Override
    protected final void updateItem(NoteBook noteBook, boolean b) {
        super.updateItem(noteBook, b);

        if (b) {
            setText("");
        } else {
            setText(noteBook.getTitle());
        }
    }
}
