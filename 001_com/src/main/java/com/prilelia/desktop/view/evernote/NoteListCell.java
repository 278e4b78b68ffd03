/*
 * Shows a note's title as the text of a list row; empty rows, and rows whose item is null, get
 * both their text and graphic cleared.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.model.db.Note;

import javafx.scene.control.ListCell;

final class NoteListCell extends ListCell<Note> {

    private EvernoteListView listView;

    NoteListCell(EvernoteListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    protected final void updateItem(Note note, boolean empty) {
        super.updateItem(note, empty);

        if (empty || note == null) {
            setText(null);
            setGraphic(null);
        } else {
            setText(note.getTitle());
        }
    }
}
