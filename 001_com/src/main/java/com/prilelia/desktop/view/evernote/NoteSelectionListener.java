/*
 * Single-method callback that receives a selected note.
 */
package com.prilelia.desktop.view.evernote;

import com.prilelia.desktop.model.db.Note;

public interface NoteSelectionListener {
    void noteSelected(Note note);
}
