/*
 * One reminder occurrence for listing: its time plus exactly one of event, task or snoozed. The
 * matching constructor sets that one and leaves the other two null. getUpcomingReminders sorts
 * these by time.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.model.TaskItem;

import java.util.Date;

public final class TimedReminder {
    public Date time;
    public SimpleEvent event;
    public TaskItem task;
    public SnoozedReminder snoozed;

    public TimedReminder(Date time, SimpleEvent event) {
        this.time = time;
        this.event = event;
    }

    public TimedReminder(Date time, TaskItem task) {
        this.time = time;
        this.task = task;
    }

    public TimedReminder(Date time, SnoozedReminder snoozed) {
        this.time = time;
        this.snoozed = snoozed;
    }

}
