package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.network.GoogleCalendarSync

/**
 * Brings calendar changes of the main window to the servers and the views.
 */
class CalendarUpdater(private val controller: Controller) {

    /** Creates a new Google calendar on Google (the other calendar types are created on their next sync). */
    fun createCalendar(calendar: Calendar) {
        val data = controller.calendarData!!
        if (calendar.calendarType == Calendar.CalendarType.GOOGLE && calendar.idurl == null) {
            GoogleCalendarSync(data, ConvertTranslations(), controller.resourceBundle!!).createCalendar(data.getAccountOfCalendar(calendar), calendar)
        }
        data.refreshViews()
    }

    /** Shows the uploaded changes in the views. */
    fun update() {
        controller.calendarData!!.refreshViews()
    }
}
