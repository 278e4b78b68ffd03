package com.prilelia.desktop.view

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.TestFx.onFxThread
import com.prilelia.desktop.controller.ReminderScheduler
import com.prilelia.desktop.model.NotificationItem
import com.prilelia.desktop.model.NotificationsManager.ChangeType
import com.prilelia.desktop.model.RowConfig
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import java.util.ResourceBundle
import javafx.scene.control.Button
import javafx.scene.layout.FlowPane
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A reminder snoozed in the snooze window comes back by itself: snoozing announces a change that the main window's
 * reminder listener answers by arming the reminder check for the snooze end.
 */
class SnoozeControllerTest {

    private val bundle = ResourceBundle.getBundle("bundles/lang")
    private val data = TestDatabase.openCalendarData(bundle)
    private val controller = TestFx.controller(bundle, data).apply { reminderManager = ReminderScheduler(bundle, data) }

    /** The snooze window for the reminders, and its first preset button (1 minute) pressed. */
    private fun snoozeForOneMinute(notifications: List<NotificationItem>) = onFxThread {
        SnoozeController.show(notifications, data, controller.calendarActionsManager, bundle, null, null,
            LayoutContext(bundle, data, controller.calendarActionsManager))
        val snoozeWindow = Window.getWindows().last()
        ((snoozeWindow.scene.root.lookup("FlowPane") as FlowPane).children[0] as Button).fire()
    }

    @Test
    fun aSnoozedReminderComesBackWhenTheSnoozeEnds() {
        // The reminder listener of Controller.initialize
        data.notificationsManager.changeNotifier.addListener { types ->
            if (types[0] != ChangeType.DISMISS) {
                controller.reminderManager!!.scheduleCheck(data)
            }
        }

        snoozeForOneMinute(listOf(NotificationItem("Dentist", "testnotification", 0, false)))
        // The snooze of one minute ends sooner: 20 s, after the check is armed (15 s after the change)
        val snoozed = RowConfig.loadSnoozedReminders().single()
        snoozed.firedate = Date(System.currentTimeMillis() + 20000)
        Database.getInstance().save(snoozed)

        val until = System.currentTimeMillis() + 60000
        while (data.notificationsManager.getNotifications().none { it.intentPk == "testnotification" } && System.currentTimeMillis() < until) {
            Thread.sleep(500)
        }
        assertTrue(data.notificationsManager.getNotifications().any { it.intentPk == "testnotification" })
    }

    /** Snooze on one of two shown reminders takes only that one off: the other stays shown. */
    @Test
    fun snoozingOneOfTwoRemindersLeavesTheOtherShown() {
        val dentist = NotificationItem("Dentist", "testnotification", 0, false)
        data.notificationsManager.addNotifications(listOf(dentist, NotificationItem("Standup", "standup", 0, false)))

        snoozeForOneMinute(listOf(dentist))
        assertEquals(listOf("standup"), data.notificationsManager.getNotifications().map { it.intentPk })
    }

    /** The upcoming reminders (CalendarActionsImpl asks the main window's ReminderScheduler) list every snoozed reminder still to come. */
    @Test
    fun upcomingRemindersListEverySnoozedReminder() {
        snoozeForOneMinute(listOf(NotificationItem("Dentist", "testnotification", 0, false), NotificationItem("Standup", "standup", 0, false)))

        val upcoming = controller.reminderManager!!.getUpcomingReminders(data)
        assertEquals(listOf("standup", "testnotification"), upcoming.map { it.snoozed.eventPk }.sorted())
    }
}
