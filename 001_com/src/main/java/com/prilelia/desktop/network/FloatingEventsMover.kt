package com.prilelia.desktop.network

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.hasCompletedMarker
import com.prilelia.desktop.model.hasFloatingMarker
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import java.sql.Timestamp
import java.util.Date

/**
 * Floating events (title marked [F]) that are not completed move along with the days: once past, they are moved to today.
 */
object FloatingEventsMover {

    /**
     * Moves the open floating events that start before [until] to today, at their time of day.
     *
     * @param until the limit; null: the start of today
     * @return true when an event was moved
     */
    @JvmStatic
    fun moveFloatingEvents(calendarData: CalendarDataManager, until: Date?): Boolean {
        val todayStart = calendarData.getTodayStart()
        val limit = until ?: todayStart
        val events = Database.getInstance().selectWhereArgs(Event::class.java,
                "title LIKE ? AND startTime < ? AND deleted=FALSE AND (recurrence IS NULL OR length(recurrence)=0)",
                "%[F]%", Timestamp(limit.time))
        var moved = false
        for (event in events) {
            if (!hasFloatingMarker(event.title) || hasCompletedMarker(event.title) || event.startTime == null) {
                continue
            }
            val start = calendarData.getCalendar()
            start.time = event.startTime
            val today = calendarData.getCalendar()
            today.time = todayStart
            today.set(java.util.Calendar.HOUR_OF_DAY, start.get(java.util.Calendar.HOUR_OF_DAY))
            today.set(java.util.Calendar.MINUTE, start.get(java.util.Calendar.MINUTE))
            calendarData.rescheduleEvent(event, today.time, false, false, null)
            moved = true
        }
        return moved
    }
}
