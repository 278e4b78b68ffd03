/*
 * Handles a click by creating a popup-method reminder for the view's event. It registers the new
 * row in the view's reminderRows and inserts it into the pane just before the add-reminder row.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Reminder
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler

/**
 * Handler to add the reminder.
 */
class AddReminderHandler2(private val view: ExchangeMeetingEditView, private val resources: ResourceBundle): EventHandler<ActionEvent> {
    override fun handle(actionEvent: ActionEvent?) {
        val reminder = Reminder()
        reminder.method = BaseReminder.ReminderMethod.POPUP
        val row = ReminderRow(reminder, view.event, view.programSettings.dataManager, resources)
        view.reminderRows.add(row)
        // Inserting before rowAddReminder keeps the add-reminder control below every reminder row.
        view.paneRows.addNodeBefore(row, view.rowAddReminder)
    }

}
