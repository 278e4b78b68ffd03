/*
 * Runs on the timer thread 400 ms after a press and turns a long press into a solo-or-show-all
 * toggle of calendar filters.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.model.db.Calendar
import java.util.TimerTask

class DelayedToggleTask(private val bar: CalendarSelectionBar, private val calendar: Calendar) : TimerTask() {
    // Long press: show only this calendar, or all calendars if it already was the only one shown
    override fun run() {
        // The press handler has already filtered a calendar that was shown. Only that case reaches
        // the body, and only if the button is still held. A long press on a hidden calendar
        // unfiltered it, so nothing happens here.
        if (bar.pressed && bar.settings.database.isCalendarFiltered(calendar)) {
            val db = bar.settings.database
            val viscalendars = db.getVisibleCalendars(false)
            val allCalendarsDisabled = bar.isAllCalendarsDisabled(viscalendars, calendar)

            // Example: A, B and C are shown, and the user holds A. All three are filtered, then A
            // is unfiltered. Holding A again later unfilters all three.
            if (!allCalendarsDisabled) {
                for (cal in viscalendars) {
                    db.addCalendarFilter(cal, false)
                }
            } else {
                for (cal in viscalendars) {
                    db.removeCalendarFilter(cal, false)
                }
            }

            // Only this final call passes true; the loop calls above pass false.
            db.removeCalendarFilter(calendar, true)
        }
    }
}
