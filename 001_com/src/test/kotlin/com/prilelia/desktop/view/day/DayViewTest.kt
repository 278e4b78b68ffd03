package com.prilelia.desktop.view.day

import com.prilelia.desktop.TestFx.onFxThread
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import java.util.ResourceBundle
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The day view as the main window shows it (Controller.onDayView, switchToCalendarView) draws the saved events of
 * its day: the timed one among the hours, the all-day one above them.
 */
class DayViewTest {

    @Test
    fun drawsTheSavedTimedAndAllDayEventsOfItsDay() {
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = TestDatabase.openCalendarData(bundle)
        // as the setup wizard makes the local account (SetupController)
        val account = Account().apply { name = "Local"; accountType = Account.AccountType.LOCAL_CALENDAR; isVisible = true }
        AccountManager.getInstance(bundle).addAccount(account)
        onFxThread { }
        val calendar = Calendar()
        calendar.name = "Home"
        calendar.fkAccount = account.pk
        calendar.isSelected = true
        data.addCalendar(calendar)
        val day = data.getTodayStart()
        save(data, calendar, "Dentist", Date(day.time + 14 * 3_600_000L), Date(day.time + 15 * 3_600_000L), false)
        save(data, calendar, "Holiday", day, data.addDays(1, day), true)

        lateinit var view: DayView
        onFxThread {
            val actions = Controller().calendarActionsManager
            view = DayView(bundle, LayoutContext(bundle, data, actions))
            view.setCalendarActionsManager(actions)
            view.setCalendarData(data)
            view.setStartDate(SimpleObjectProperty(day))
        }
        var drawn = listOf<List<String>>()
        for (i in 1..100) {
            onFxThread { drawn = listOf(texts(view.dayViewLayout), texts(view.listViewAllday)) }
            if (drawn.all { it.isNotEmpty() }) break
            Thread.sleep(100)
        }
        assertEquals(listOf(true, true), listOf(drawn[0].any { "Dentist" in it }, drawn[1].any { "Holiday" in it }), drawn.toString())
    }

    private fun save(data: CalendarDataManager, calendar: Calendar, title: String, start: Date, end: Date, allDay: Boolean) {
        val event = Event()
        event.title = title
        event.startTime = start
        event.endTime = end
        event.isAllday = allDay
        event.fkCalendar = calendar.pk
        data.saveEvent(event)
    }

    private fun texts(node: Node): List<String> = when (node) {
        is Labeled -> listOf(node.text ?: "")
        is Text -> listOf(node.text ?: "")
        is Parent -> node.childrenUnmodifiable.flatMap { texts(it) }
        else -> emptyList()
    }
}
