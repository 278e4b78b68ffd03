package com.prilelia.desktop.view.edit

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.History
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import java.util.ResourceBundle
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The event editor as CalendarActionsImpl.showEditView opens it on a new event of a local calendar, saved with its Save button. */
class EditViewTest {

    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private lateinit var db: Database
    private lateinit var data: CalendarDataManager
    private lateinit var calendar: Calendar

    /** The main window's actions: on save the editor only asks them to redraw and to close it. */
    private val actions = TestFx.noActions

    @BeforeEach
    fun setUp() {
        TestFx.start()
        db = TestDatabase.open()
        // Clears the shared instance so that getInstance below builds one on this test's database
        // instead of reusing one from an earlier test.
        CalendarDataManager.instance = null
        // Same for the accounts, so that only this test's account is there.
        AccountManager.getInstance(bundle).reset()
        data = CalendarDataManager.getInstance(bundle, null)
        val account = Account().apply { name = "Local"; accountType = Account.AccountType.LOCAL_CALENDAR; isVisible = true }
        AccountManager.getInstance(bundle).addAccount(account)
        // account.pk is read only after addAccount, and calendar.pk only after addCalendar.
        calendar = Calendar().apply { name = "Home"; fkAccount = account.pk; calendarType = Calendar.CalendarType.LOCAL; isSelected = true }
        data.addCalendar(calendar)
    }

    @AfterEach
    fun tearDown() = db.close()

    /** A new event on Monday 5 January 2026, 19:00-20:00 in the calendar's time zone; the editor is filled in, then saved. */
    private fun saveInEditor(title: String, prepare: (Event) -> Unit = {}, fill: (EditView) -> Unit): Event {
        val event = Event()
        event.title = title
        event.fkCalendar = calendar.pk
        event.startTime = at(5, 19)
        event.endTime = at(5, 20)
        prepare(event)
        // Build, fill and save run on the FX thread; runAndWait returns only after onSave, so the
        // rows can be read right after.
        FxThread.runAndWait {
            val view = EditView(event, LayoutContext(bundle, data, actions), null)
            fill(view)
            view.onSave()
        }
        return event
    }

    private fun at(day: Int, hour: Int): Date = data.calendar.apply { clear(); set(2026, 0, day, hour, 0) }.time

    /**
     * True only if the node hangs under vBoxEntries through its parents, that is, it is part of
     * the form and not just created.
     */
    private fun isShownIn(view: EditView, node: Node) = generateSequence(node) { it.parent }.contains(view.vBoxEntries)

    @Test
    fun aWeeklyEventIsSavedWithItsRuleAndShownOnTheFollowingWeeks() {
        val event = saveInEditor("Choir") { view ->
            val recurrence = TestFx.nodes(view.vBoxEntries).filterIsInstance<RecurrencePane>().single()
            recurrence.checkBoxRecurring.isSelected = true
            recurrence.comboBoxRecurrence.value = RecurrencePane.RecurrenceType.WEEKLY
        }
        val saved = db.findByPk(event.pk, Event::class.java)!!
        assertTrue(saved.recurrence.contains("FREQ=WEEKLY"), saved.recurrence)
        // 5, 12 and 19 January 2026 are Mondays; Tuesday the 13th must stay empty.
        for (day in listOf(5, 12, 19)) {
            assertEquals(listOf("Choir"), data.getEventsForDay(at(day, 0)).map { it.title }, "on $day January")
        }
        assertEquals(emptyList<String>(), data.getEventsForDay(at(13, 0)).map { it.title })
    }

    @Test
    fun eachEventKeepsItsOwnReminder() {
        // Other threads insert rows too, as the history of titles and locations does while the editor saves.
        var saving = true
        // Inserts into another table without pause while the events are saved; each reminder must
        // still get the pk of its own event.
        val history = Thread { while (saving) db.save(History().apply { category = 0; text = "Lunch" }) }
        history.start()
        val events = try {
            (1..20).map { i -> saveInEditor("Event $i", { it.addReminder(Reminder().apply { minutes = i }, ConvertTranslations(), data) }) { } }
        } finally {
            saving = false
            history.join()
        }
        for ((i, event) in events.withIndex()) {
            assertEquals("Event ${i + 1}", db.findByPk(event.pk, Event::class.java)?.title)
            // Event at index i has exactly one reminder, of i + 1 minutes.
            assertEquals(listOf(i + 1), db.selectWhereArgs(Reminder::class.java, "fkEvent=?", event.pk).map { it.minutes })
        }
    }

    @Test
    fun anSmsNotificationRowShowsItsPhoneAndMessageFieldsWhichAreSaved() {
        val event = saveInEditor("Haircut") { view ->
            TestFx.nodes(view.vBoxEntries).filterIsInstance<Button>().first { it.text == bundle.getString("sms") }.fire()
            val row = view.notificationRows.single().content
            assertTrue(isShownIn(view, row.tfPhone) && isShownIn(view, row.tfMessage))
            row.tfPhone.text = "+64 21 555 0100"
            row.tfMessage.text = "See you tomorrow"
        }
        assertEquals(listOf("+64 21 555 0100" to "See you tomorrow"),
            db.selectWhereArgs(CustomerNotification::class.java, "fkEvent=?", event.pk).map { it.receiver to it.message })
    }

    /** A new popup reminder whose amount box is cleared and an SMS notification whose minutes field is emptied: the event is saved with both. */
    @Test
    fun anEventIsSavedWithAReminderAndAnSmsNotificationWhoseAmountsAreEmpty() {
        val event = saveInEditor("Dentist") { view ->
            val buttons = TestFx.nodes(view.vBoxEntries).filterIsInstance<Button>()
            buttons.first { it.text == bundle.getString("popup") }.fire()
            // Clearing the editable combo's text and committing it makes its value empty, as a
            // user clearing the box does.
            val amount = TestFx.nodes(view.reminderRows.single()).filterIsInstance<ComboBox<*>>().first()
            amount.editor.text = ""
            amount.commitValue()
            buttons.first { it.text == bundle.getString("sms") }.fire()
            val row = view.notificationRows.single().content
            row.tfPhone.text = "+64 21 555 0100"
            row.tfReminderMinutes.text = ""
        }
        // The cleared amount is saved as 0 minutes, and the notification is saved with its phone
        // even though its minutes are empty.
        assertEquals(listOf("Dentist", listOf(0), listOf("+64 21 555 0100")), listOf(db.findByPk(event.pk, Event::class.java)?.title,
            db.selectWhereArgs(Reminder::class.java, "fkEvent=?", event.pk).map { it.minutes },
            db.selectWhereArgs(CustomerNotification::class.java, "fkEvent=?", event.pk).map { it.receiver }))
    }
}
