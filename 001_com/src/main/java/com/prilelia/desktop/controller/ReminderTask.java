/*
 * TimerTask run on reminderTimer's thread. It notifies the reminders due since the last check,
 * then asks the scheduler to arm the next timer, which keeps the chain going.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.TimerTask;

final class ReminderTask extends TimerTask {
    private ReminderScheduler scheduler;
    private CalendarDataManager calendarData;

    ReminderTask(ReminderScheduler scheduler, CalendarDataManager calendarData) {
        this.scheduler = scheduler;
        this.calendarData = calendarData;
    }

    @Override
    public final void run() {
        scheduler.checkReminders(calendarData);
        scheduler.scheduleCheck(calendarData);
    }
}
