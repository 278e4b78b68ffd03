/*
 * Notified with the reminder whose amount, unit or method was edited.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.Reminder;

public interface ReminderChangeListener {
	void reminderChanged(Reminder item);
}
