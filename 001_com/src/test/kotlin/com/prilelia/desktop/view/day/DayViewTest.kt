package com.prilelia.desktop.view.day

import com.prilelia.desktop.TestFx.onFxThread
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.NewEventData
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

    private val bundle = ResourceBundle.getBundle("bundles.lang")

    /** The calendar of a local account as the setup wizard makes it (SetupController). */
    private fun localCalendar(data: CalendarDataManager): Calendar {
        val account = Account().apply { name = "Local"; accountType = Account.AccountType.LOCAL_CALENDAR; isVisible = true }
        AccountManager.getInstance(bundle).addAccount(account)
        onFxThread { }
        val calendar = Calendar()
        calendar.name = "Home"
        calendar.fkAccount = account.pk
        calendar.isSelected = true
        data.addCalendar(calendar)
        return calendar
    }

    /** The day view as Controller.onDayView and switchToCalendarView make it, set to [day]; on the FX thread. */
    private fun dayView(data: CalendarDataManager, day: Date): DayView {
        val actions = Controller().calendarActionsManager
        val view = DayView(bundle, LayoutContext(bundle, data, actions))
        view.setCalendarActionsManager(actions)
        view.setCalendarData(data)
        view.setStartDate(SimpleObjectProperty(day))
        return view
    }

    @Test
    fun drawsTheSavedTimedAndAllDayEventsOfItsDay() {
        val data = TestDatabase.openCalendarData(bundle)
        val calendar = localCalendar(data)
        val day = data.getTodayStart()
        save(data, calendar, "Dentist", Date(day.time + 14 * 3_600_000L), Date(day.time + 15 * 3_600_000L), false)
        save(data, calendar, "Holiday", day, data.addDays(1, day), true)

        lateinit var view: DayView
        onFxThread { view = dayView(data, day) }
        var drawn = listOf<List<String>>()
        for (i in 1..100) {
            onFxThread { drawn = listOf(texts(view.dayViewLayout), texts(view.listViewAllday)) }
            if (drawn.all { it.isNotEmpty() }) break
            Thread.sleep(100)
        }
        assertEquals(listOf(true, true), listOf(drawn[0].any { "Dentist" in it }, drawn[1].any { "Holiday" in it }), drawn.toString())
    }

    /**
     * The days the view loads (CalendarDataManager.getEventsForDay, as DayView.loadEventsForDate) show the occurrences
     * of saved series: every second month and every second year three times from Monday 5 January 2026 (the third
     * on 5 May 2026 and 5 January 2030), yearly on the last Saturday of October, Saturday 31 October in 2026, and on
     * the added dates of each RDATE line.
     */
    @Test
    fun loadsTheOccurrencesOfMonthlyAndYearlySeriesOnTheirDays() {
        val data = TestDatabase.openCalendarData(bundle)
        val calendar = localCalendar(data)
        val at = { year: Int, month: Int, day: Int, hour: Int -> data.calendar.apply { clear(); set(year, month - 1, day, hour, 0) }.time }
        save(data, calendar, "Monthly", at(2026, 1, 5, 19), at(2026, 1, 5, 20), false, "RRULE:FREQ=MONTHLY;INTERVAL=2;COUNT=3")
        save(data, calendar, "Yearly", at(2026, 1, 5, 9), at(2026, 1, 5, 10), false, "RRULE:FREQ=YEARLY;INTERVAL=2;COUNT=3")
        // as a subscribed or synced calendar stores its series: with DTSTART and DTEND the rule is kept as it is
        save(data, calendar, "Last Saturday", at(2025, 10, 25, 9), at(2025, 10, 25, 10), false,
            "DTSTART:20251025T090000Z\nDTEND:20251025T100000Z\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SA")
        save(data, calendar, "Added dates", at(2026, 2, 1, 9), at(2026, 2, 1, 10), false,
            "DTSTART:20260201T090000Z\nDTEND:20260201T100000Z\nRDATE:20260203T090000Z\nRDATE:20260205T090000Z")

        val days = listOf(at(2026, 3, 5, 0), at(2026, 5, 5, 0), at(2026, 7, 5, 0), at(2028, 1, 5, 0), at(2030, 1, 5, 0),
            at(2032, 1, 5, 0), at(2026, 10, 24, 0), at(2026, 10, 31, 0))
        assertEquals(listOf(listOf("Monthly"), listOf("Monthly"), listOf(), listOf("Yearly"), listOf("Yearly"), listOf(), listOf(), listOf("Last Saturday")),
            days.map { day -> data.getEventsForDay(day).map { it.title } })

        assertEquals(listOf(listOf("Added dates"), listOf("Added dates")), listOf(at(2026, 2, 3, 0), at(2026, 2, 5, 0)).map { day -> data.getEventsForDay(day).map { it.title } })
    }

    /** New event (Controller.onNewEvent) right after the view was set to a day, before it loaded it: the event starts on that day. */
    @Test
    fun aNewEventAsTheDayIsSetStartsOnThatDay() {
        val data = TestDatabase.openCalendarData(bundle)
        val at = { day: Int, hour: Int -> data.calendar.apply { clear(); set(2026, 0, day, hour, 0) }.time }
        val newEvent = NewEventData().setStartDate(at(5, 10)).setEndDate(at(5, 11))
        FxThread.runAndWait { dayView(data, at(7, 0)).modifyStartDateOfNewEvent(newEvent) }
        assertEquals(listOf(at(7, 10), at(7, 11)), listOf(newEvent.startDate, newEvent.endDate))
    }

    private fun save(data: CalendarDataManager, calendar: Calendar, title: String, start: Date, end: Date, allDay: Boolean, recurrence: String? = null) {
        val event = Event()
        event.title = title
        event.startTime = start
        event.endTime = end
        event.isAllday = allDay
        event.recurrence = recurrence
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
