/*
 * Holds, in one eagerly created instance, the reminders loaded from the database whose fkEvent is
 * 0, exposed as an observable list.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Reminder;
import com.sun.javafx.collections.ObservableListWrapper;

import javafx.collections.ObservableList;

/**
 * Tous les rappels par défaut.
 */
public class ReminderRegistry {

    /** singleton. */
    private static ReminderRegistry instance = new ReminderRegistry();

    /**
     * Tous les rappels par défaut.
     */
    public ObservableList<Reminder> reminders;

    /** privé. */
    private ReminderRegistry() {
        // The query runs once, during class initialisation, so later database changes are not
        // reloaded here.
        final Database database = Database.getInstance();
        this.reminders = new ObservableListWrapper(
                database.selectWhere(Reminder.class, "fkEvent=0", null));
    }

    public static ReminderRegistry getInstance() {
        return instance;
    }

}
