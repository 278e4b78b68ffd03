package com.prilelia.desktop.network

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import java.util.Date
import java.util.ResourceBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Floating events as the Controller moves them 5 s after the start and ControllerSyncListener at each sync start:
 * an open floating event of yesterday stands on today, at its time of day and with its length, once.
 */
class FloatingEventsMoverTest {

    @Test
    fun anOpenFloatingEventOfYesterdayMovesToTodayOnce() {
        val data = TestDatabase.openCalendarData(ResourceBundle.getBundle("bundles.lang"))
        val db = Database.getInstance()
        val calendar = Calendar()
        calendar.name = "Home"
        data.addCalendar(calendar)
        val at = data.getCalendar()
        // Built from today's start in the data's zone, so yesterday at 9 is one calendar day back,
        // not 24 hours.
        at.time = data.getTodayStart()
        at.set(java.util.Calendar.HOUR_OF_DAY, 9)
        val today = at.time
        at.add(java.util.Calendar.DATE, -1)
        val event = Event()
        event.title = "[F] Call the bank"
        event.startTime = at.time
        event.endTime = Date(at.time.time + 90 * 60_000L)
        event.fkCalendar = calendar.pk
        data.saveEvent(event)

        // Run twice: the second run must leave the moved event where it is and must not add a
        // copy.
        FloatingEventsMover.moveFloatingEvents(data, null)
        FloatingEventsMover.moveFloatingEvents(data, null)

        // Matches every event that is not deleted and has [F] in its title, so a copy left behind
        // would show as a second row.
        val events = db.selectWhereArgs(Event::class.java, "title LIKE ? AND deleted=FALSE", "%[F]%")
        assertEquals(listOf(listOf(event.pk.toLong(), today.time, today.time + 90 * 60_000L)),
            events.map { listOf(it.pk.toLong(), it.startTime.time, it.endTime.time) })
    }
}
