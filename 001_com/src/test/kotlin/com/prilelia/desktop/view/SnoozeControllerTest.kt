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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A reminder snoozed in the snooze window comes back by itself: snoozing announces a change that the main window's
 * reminder listener answers by arming the reminder check for the snooze end.
 */
class SnoozeControllerTest {

    @Test
    fun aSnoozedReminderComesBackWhenTheSnoozeEnds() {
        val bundle = ResourceBundle.getBundle("bundles/lang")
        val data = TestDatabase.openCalendarData(bundle)
        val controller = TestFx.controller(bundle, data)
        controller.reminderManager = ReminderScheduler(bundle, data)
        // The reminder listener of Controller.initialize
        data.notificationsManager.changeNotifier.addListener { types ->
            if (types[0] != ChangeType.DISMISS) {
                controller.reminderManager!!.scheduleCheck(data)
            }
        }

        onFxThread {
            SnoozeController.show(listOf(NotificationItem("Dentist", "testnotification", 0, false)), data,
                controller.calendarActionsManager, bundle, null, null, LayoutContext(bundle, data, controller.calendarActionsManager))
            val snoozeWindow = Window.getWindows().last()
            ((snoozeWindow.scene.root.lookup("FlowPane") as FlowPane).children[0] as Button).fire()
        }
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
}
