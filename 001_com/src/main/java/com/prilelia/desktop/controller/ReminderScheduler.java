/*
 * Finds popup reminders for events, tasks and snoozed reminders, arms one shared Timer for the
 * earliest future one, and turns reminders that came due since the last check into notifications.
 * scheduleCheck sends rescheduling through a Debouncer to rescheduleTimer. rescheduleTimer and
 * getUpcomingReminders both walk the same sources through findNextReminderTime; only
 * getUpcomingReminders passes a sink, which receives each reminder time found. checkReminders
 * keeps a persisted "reminderlastcheck" date, so each run reports only reminders in the window
 * from the previous check to now.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.Debouncer;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.model.RowConfig;
import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;

import org.jetbrains.annotations.Nullable;

/**
 * Schedules a timer for the next reminder and fires the reminders that are due.
 */
public final class ReminderScheduler {

    /**
     * Number of days, starting today, whose events are scanned for reminders; with 14,
     * checkReminders stops at today's start plus 14 days.
     */
    private int lookaheadDays = 14;
    /**
     * Static, so it is shared across instances; rescheduleTimer cancels the previous timer before
     * arming a new one, leaving only the latest schedule active.
     */
    public static Timer reminderTimer;
    private ResourceBundle resources;
    private CalendarDataManager calendarStore;
    /**
     * Rescheduling requests pass through this debouncer, built with a 15000 ms interval, rather
     * than calling rescheduleTimer directly.
     */
    private Debouncer checkThrottle = new Debouncer(15000L, true);

    public ReminderScheduler(ResourceBundle resources, CalendarDataManager calendarStore) {
        this.resources = resources;
        this.calendarStore = calendarStore;
    }

    public final void scheduleCheck(CalendarDataManager calendarData) {
        checkThrottle.debounce(() -> rescheduleTimer(calendarData), null);
    }

    public final List<TimedReminder> getUpcomingReminders(CalendarDataManager calendarData) {
        List<TimedReminder> items = new ArrayList<TimedReminder>();
        Date now = calendarData.getNow();
        // The collector sink receives every reminder time in the scan, including past ones; the
        // earliest-time array the scan returns is ignored here.
        findNextReminderTime(calendarData, new ReminderCollector(this, now, items));
        items.sort(Comparator.comparing(u -> u.time));
        return items;
    }

    /**
     * Synchronized so two reschedules cannot interleave the cancel of the old timer with the
     * creation of the new one.
     */
    private synchronized void rescheduleTimer(CalendarDataManager calendarData) {
        // With no sink, only the earliest time matters. If it is 10:00 and the sole reminder is at
        // 15:00 today, times[0] is 15:00; with no future reminders it stays at tomorrow's start.
        var times = findNextReminderTime(calendarData, null);
        if (reminderTimer != null) {
            reminderTimer.cancel();
        }
        reminderTimer = new Timer();
        reminderTimer.schedule(new ReminderTask(this, calendarData), times[0]);
    }

    /**
     * Returns a one-element array so the task lambda below can replace the candidate. It starts at
     * tomorrow's start, and only earlier times replace it, so the timer never waits past the next
     * day's start.
     */
    private Date[] findNextReminderTime(CalendarDataManager calendarData, @Nullable ReminderSink sink) {
        var startTime = new Date();
        var nextReminder = new Date[]{calendarData.addDays(1, calendarData.getTodayStart())};

        Calendar cal = calendarData.getLocalCalendar();
        // Cloned so that advancing one day per iteration leaves cal unchanged for the task
        // reminder lookups below.
        Calendar setCal = (Calendar) cal.clone();
        for (int i = 0; i < lookaheadDays; i++) {
            List<SimpleEvent> events = calendarData.getEventsForDay(setCal.getTime());
            for (SimpleEvent ev : events) {
                if (EventDisplayHelper.hasCompletedMarker(ev.getTitle())) {
                    continue;
                }
                List<Date> rem;
                if ((rem = ev.getPopupReminderTimes(calendarData)) != null) {
                    for (Date d : rem) {
                        if (sink != null) {
                            sink.onEventReminder(d, ev);
                        }

                        // Only times strictly after the scan start and earlier than the current
                        // candidate replace it; past times still reach the sink.
                        if (d.after(startTime) && d.before(nextReminder[0])) {
                            nextReminder[0] = d;
                        }
                    }
                }
            }
            setCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Due-time reminders for tasks are opt-in and off by default.
        boolean tasksduetime = PropertyUtils.getBooleanPropertyOrDefault("tasksduetimereminders", false);

        calendarData.getNetworkService().forEachVisibleTask((account, taskList, task) -> {
            if (!task.isCompleted()) {
                List<Date> rem;
                if ((rem = task.getReminders(calendarData.getTimeZone(), calendarData, true, cal)) != null) {
                    for (Date d : rem) {
                        if (sink != null) {
                            sink.onTaskReminder(d, task);
                        }
                        if (d.after(startTime) && d.before(nextReminder[0])) {
                            nextReminder[0] = d;
                        }
                    }
                }

                Date d;
                // Due times only affect the timer candidate; they are never passed to the sink.
                if (tasksduetime && task.isHasDueTime()
                        && (d = task.getDueDateAndTimeAsDate(calendarData.getTimeZone())).after(startTime)
                        && d.before(nextReminder[0])) {
                    nextReminder[0] = d;
                }
            }
        });
        // Snoozed reminders are taken regardless of the lookahead window.
        List<SnoozedReminder> srs = RowConfig.loadSnoozedReminders();
        for (SnoozedReminder sr : srs) {
            if (sink != null) {
                sink.onSnoozedReminder(sr.getFiredate(), sr);
            }
            if (sr.getFiredate().after(startTime) && sr.getFiredate().before(nextReminder[0])) {
                nextReminder[0] = sr.getFiredate();
            }
        }
        return nextReminder;
    }

    public final void checkReminders(CalendarDataManager calendarData) {
        // String literals are interned, so every instance locks the same object and two checks
        // never overlap.
        synchronized ("reminderlastcheck") {
            var now = new Date();
            // Without a stored last check, the window starts five minutes before now.
            Date since = PropertyUtils.getDateProperty("reminderlastcheck", calendarData.addMinutes(now, -5));
            // Look back at most one week
            var minDate = calendarData.addDays(-7, calendarData.getTodayStart());
            // Clamps the look-back: a last check ten days ago becomes today's start minus seven
            // days.
            if (since.before(minDate)) {
                since = minDate;
            }
            // Copied because since may have been reassigned, and the task lambda needs an
            // effectively final value.
            Date checkFrom = since;
            Date until = calendarData.addDays(lookaheadDays, calendarData.getTodayStart());
            Calendar cal = calendarData.getLocalCalendar();
            Calendar setCal = calendarData.getCalendar();
            setCal.setTime(since);
            // The event scan starts at midnight of since's day, so events that day whose reminders
            // fall after since are found.
            DateUtils.clearTimeOfDay(setCal);
            List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
            if (PropertyUtils.getBooleanPropertyOrDefault("activatereminders", true)) {
                // Days after today are scanned too, because a reminder can precede its event, for
                // example a reminder one day before an event tomorrow.
                while (setCal.getTime().before(until)) {
                    List<SimpleEvent> events = calendarData.getEventsForDay(setCal.getTime());
                    for (SimpleEvent ev : events) {
                        if (EventDisplayHelper.hasCompletedMarker(ev.getTitle())) {
                            continue;
                        }
                        com.prilelia.desktop.model.db.Calendar calendarOf = calendarData.getCalendarOf(ev);
                        // Calendars with their own sound are not reported here
                        if (calendarOf == null || calendarOf.getSoundindex() == 0) {
                            List<Reminder> rem = ev.getReminders(new ConvertTranslations(), calendarData);
                            for (Reminder r : rem) {
                                if (r.getMethod() == ReminderMethod.POPUP) {
                                    Date date = r.getReminderDate(ev.getStartTime(), ev.isAllday(), calendarData);
                                    // The window is after since up to and including now. A
                                    // reminder at exactly the previous check's time was reported
                                    // then and is not reported again.
                                    if (date.after(since) && !date.after(now)) {
                                        notificationItems.add(new NotificationItem(r, ev, calendarData));
                                    }
                                }
                            }
                        }
                    }
                    setCal.add(Calendar.DAY_OF_MONTH, 1);
                }

                boolean tasksduetime = PropertyUtils.getBooleanPropertyOrDefault("tasksduetimereminders", false);

                calendarData.getNetworkService().forEachVisibleTask((account, taskList, task) -> {
                    if (task.isCompleted()) {
                        return;
                    }

                    List<Date> rem;
                    if ((rem = task.getReminders(calendarData.getTimeZone(), calendarData, true, cal)) != null) {
                        for (Date d : rem) {
                            if (d.after(checkFrom) && !d.after(now)) {
                                // One item is added per due reminder time, so a task with two due
                                // reminders yields two notifications.
                                notificationItems.add(new NotificationItem(task, calendarData));
                            }
                        }
                    }

                    Date d;
                    if (tasksduetime && task.isHasDueTime() && (d = task.getDueDateAndTimeAsDate(calendarData.getTimeZone())).after(checkFrom) && !d.after(now)) {
                        notificationItems.add(new NotificationItem(task, calendarData));
                    }
                });

                List<SnoozedReminder> srs = RowConfig.loadSnoozedReminders();
                for (SnoozedReminder sr : srs) {
                    if (sr.getFiredate().after(since) && !sr.getFiredate().after(now)) {
                        notificationItems.add(new NotificationItem(sr.getAlertbody(), sr.getEventPk(), sr.getRepeatcount(), false));
                        // Deleted once reported so the snoozed reminder does not fire again on a
                        // later check.
                        Database.getInstance().deleteEntity(sr);
                    }
                }
            }
            if (notificationItems.size() > 0) {
                calendarStore.notificationsManager.addNotifications((ArrayList<NotificationItem>) notificationItems);
            }
            // Stored even when reminders are deactivated, so reminders due while they were off are
            // never reported later.
            PropertyUtils.setDateProperty("reminderlastcheck", now);
        }
    }

    /**
     * Dismisses all reminders that are shown.
     *
     * @param calendarData the calendar data
     */
    public final void dismissAll(CalendarDataManager calendarData) {
        // Works on the notifications manager of the calendarData passed in, not calendarStore,
        // which checkReminders uses; each item is dismissed by its intentPk.
        for (NotificationItem item : calendarData.notificationsManager.getNotifications()) {
            calendarData.notificationsManager.dismissByPk(item.intentPk);
        }
    }
}
