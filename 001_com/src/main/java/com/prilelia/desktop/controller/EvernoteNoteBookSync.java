package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.ListSyncCallback;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Note;
import com.prilelia.desktop.model.db.NoteBook;
import com.prilelia.desktop.persistency.Database;
import com.evernote.edam.type.Notebook;

import app.content.UiUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Syncs Evernote notebooks (first argument) with local NoteBook rows (second argument), paired by
 * notebook GUID stored as the identifier.
 */
final class EvernoteNoteBookSync implements ListSyncCallback {
    /**
     * Current account.
     */
    private Account account;
    /**
     * Current Evernote manager.
     */
    private EvernoteManager evernoteManager;

    /**
     * Creates a new synchronizer.
     *
     * @param anEvernoteManager Current Evernote manager
     * @param anAccount         Account to sync
     */
    EvernoteNoteBookSync(final EvernoteManager anEvernoteManager, final Account anAccount) {
        this.evernoteManager = anEvernoteManager;
        this.account = anAccount;
    }

    /**
     * Compares two elements.
     *
     * @param item1 Element 1
     * @param item2 Element 2
     * @return True if the two items are the same, false if not
     */
    @Override
    public final boolean matches(final Object item1, final Object item2) {
        Notebook notebook = (Notebook) item1;
        NoteBook noteBook = (NoteBook) item2;
        return StringUtils.equals(notebook.getGuid(), noteBook.getIdentifier());
    }

    /**
     * Deletes an entry together with its notes.
     *
     * @param item Item to delete
     */
    @Override
    public final void onRemoved(final Object item) {
        NoteBook noteBook = (NoteBook) item;
        // Notes are deleted by their fkNoteBook key before the notebook itself, so no note is left
        // pointing to a removed notebook. The key is passed as a string argument.
        Database.getInstance().deleteWhereArgs("fkNoteBook=?", Note.class, String.valueOf(noteBook.getPk()));
        Database.getInstance().deleteEntity(noteBook);
    }

    /**
     * Updates an item.
     *
     * @param object1 Evernote notebook object
     * @param object2 Object to be synchronized
     */
    @Override
    public final void onUpdated(final Object object1, final Object object2) {
        Notebook notebook = (Notebook) object1;
        NoteBook noteBook = (NoteBook) object2;

        // Only the name is synced, and the notebook is saved only when the title differs.
        if (!StringUtils.equals(notebook.getName(), noteBook.getTitle())) {
            noteBook.setTitle(notebook.getName());
            Database.getInstance().save(noteBook);
        }
    }

    /**
     * Creates a new item.
     *
     * @param item Item to create
     */
    @Override
    public final void onAdded(final Object item) {
        Notebook notebook = (Notebook) item;
        NoteBook noteBook = new NoteBook();
        noteBook.setFkAccount(account.getPk());
        noteBook.setIdentifier(notebook.getGuid());
        noteBook.setTitle(notebook.getName());
        // Opaque ARGB form of the same green the calendar sync uses for new Evernote calendars.
        noteBook.setColor(UiUtils.toOpaqueArgb(0x5f, 0xb3, 0x36));
        Database.getInstance().save(noteBook);
    }
}
