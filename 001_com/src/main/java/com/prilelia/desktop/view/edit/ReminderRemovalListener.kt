/*
 * After a reminder is deleted, counts the reminder rows that are still visible. The add-reminder
 * row is shown only when no reminder row remains visible.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Reminder

/**
 * Reminder removal listener.
 */
class ReminderRemovalListener(private val view: ExchangeMeetingEditView): ReminderDeleteListener {
    override fun reminderDeleted(reminder: Reminder) {
        val rows = view.reminderRows
        val visibleRows = rows.map { child -> if (child.isVisible) 1 else 0 }.sum()
        DialogUtils.setNodeVisible(view.rowAddReminder, visibleRows <= 0)
    }

}
