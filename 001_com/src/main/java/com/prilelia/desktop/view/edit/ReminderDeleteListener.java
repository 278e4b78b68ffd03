/*
 * Notified with the reminder whose row was removed from the editor.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.Reminder;

public interface ReminderDeleteListener {

	void reminderDeleted(Reminder item);

}
