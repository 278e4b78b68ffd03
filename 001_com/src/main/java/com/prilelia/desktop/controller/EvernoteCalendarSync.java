package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.ListSyncCallback;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.evernote.edam.type.Notebook;

import org.apache.commons.lang.StringUtils;

/**
 * Syncs Evernote notebooks (first argument) with local calendars (second argument). A notebook and
 * a calendar are paired when the notebook GUID equals the calendar's idurl.
 */
final class EvernoteCalendarSync implements ListSyncCallback {
    /**
     * Current Evernote manager.
     */
    private EvernoteManager evernoteManager;
    /**
     * Current account.
     */
    private Account account;
    /**
     * Calendar data manager.
     */
    private CalendarDataManager calendarDataManager;

    /**
     * Creates a new synchronizer.
     *
     * @param anEvernoteManager   Evernote manager
     * @param anAccount           Account to sync
     * @param aCalendarDataManager Calendar data manager
     */
    EvernoteCalendarSync(final EvernoteManager anEvernoteManager, final Account anAccount, final CalendarDataManager aCalendarDataManager) {
        this.evernoteManager = anEvernoteManager;
        this.account = anAccount;
        this.calendarDataManager = aCalendarDataManager;
    }

    /**
     * Compares two elements.
     *
     * @param item1
     *            Element 1 to compare
     * @param item2
     *            Element 2 to compare
     * @return True if the two items are the same, false if not
     */
    @Override
    public final boolean matches(final Object item1, final Object item2) {
        Notebook notebook = (Notebook) item1;
        Calendar calendar = (Calendar) item2;
        // StringUtils.equals is null-safe: two null values count as a match, while one null and
        // one non-null value do not.
        return StringUtils.equals(notebook.getGuid(), calendar.getIdurl());
    }

    /**
     * Deletes an item.
     *
     * @param item
     *            Item to delete
     */
    @Override
    public final void onRemoved(final Object item) {
        Calendar calendar = (Calendar) item;
        this.calendarDataManager.deleteCalendar(calendar);
    }

    /**
     * Updates a pair of items.
     *
     * @param object1
     *            Evernote notebook
     * @param object2
     *            Calendar to be synchronized
     */
    @Override
    public final void onUpdated(final Object object1, final Object object2) {
        Notebook notebook = (Notebook) object1;
        Calendar calendar = (Calendar) object2;

        // Only the name is synced, and the calendar is saved only when the name differs, so
        // unchanged notebooks cause no database write.
        if (!StringUtils.equals(notebook.getName(), calendar.getName())) {
            calendar.setName(notebook.getName());
            Database.getInstance().save(calendar);
        }
    }

    /**
     * Creates a new item.
     *
     * @param item
     *            Item to create
     */
    @Override
    public final void onAdded(final Object item) {
        Notebook notebook = (Notebook) item;
        Calendar calendar = new Calendar();
        calendar.setFkAccount(account.getPk());
        calendar.setName(notebook.getName());
        // The GUID stored here is the key matches() compares against on later syncs.
        calendar.setIdurl(notebook.getGuid());
        // New Evernote calendars always get the fixed RGB color 0x5f/0xb3/0x36, the same color
        // EvernoteNoteBookSync gives new notebooks.
        calendar.setColorR(0x5f);
        calendar.setColorG(0xb3);
        calendar.setColorB(0x36);
        calendar.setAccesslevel(Calendar.Accesslevel.READ);
        calendar.setCalendarType(Calendar.CalendarType.EVERNOTE);
        calendar.setSelected(true);
        Database.getInstance().save(calendar);
    }
}
