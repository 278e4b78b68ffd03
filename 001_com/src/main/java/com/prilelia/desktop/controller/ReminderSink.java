/*
 * Callback that findNextReminderTime calls once per reminder time found, with one method each for
 * events, tasks and snoozed reminders.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.model.TaskItem;

import java.util.Date;

interface ReminderSink {
    void onEventReminder(Date d, SimpleEvent ev);
    void onTaskReminder(Date d, TaskItem task);
    void onSnoozedReminder(Date d, SnoozedReminder sr);
}
