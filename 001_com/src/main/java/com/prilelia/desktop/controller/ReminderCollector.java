/*
 * ReminderSink that appends each reminder falling strictly after since to the caller's results
 * list as a TimedReminder, and drops the rest. getUpcomingReminders passes the current time as
 * since, so only future reminders are listed.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.model.TaskItem;

import java.util.Date;
import java.util.List;

final class ReminderCollector implements ReminderSink {
    private Date since;
    private List results;
    private ReminderScheduler owner;

    ReminderCollector(ReminderScheduler owner, Date since, List results) {
        this.owner = owner;
        this.since = since;
        this.results = results;
    }

    @Override
    public final void onEventReminder(Date date, SimpleEvent event) {
        // The test is strict, so a reminder exactly at since is dropped. The same rule applies to
        // tasks and snoozed reminders below.
        if (date.after(since)) {
            results.add(new TimedReminder(date, event));
        }
    }

    @Override
    public final void onTaskReminder(Date date, TaskItem task) {
        if (date.after(since)) {
            results.add(new TimedReminder(date, task));
        }
    }

    @Override
    public final void onSnoozedReminder(Date date, SnoozedReminder reminder) {
        if (date.after(since)) {
            results.add(new TimedReminder(date, reminder));
        }
    }
}
