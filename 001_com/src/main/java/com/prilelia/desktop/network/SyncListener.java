/*
 * Callbacks a calendar or tasks sync reports to: once at its start with the account name and the
 * SyncType, once at its end, and in between for calendar changes, color downloads, uploads, a
 * rejected tasks password and each Google Tasks list done.
 */
package com.prilelia.desktop.network;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.common.formatting.SyncProgressListener;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;

import org.jetbrains.annotations.NotNull;

/**
 * Listens to the progress of a calendar or tasks sync.
 */
public interface SyncListener extends SyncProgressListener {

	void syncStarted(String accountName, SyncType syncType);

	/**
	 * The end report carries success, a message, whether the view must be refreshed, any
	 * exception, whether the sync was full, the synced object and the days it touched.
	 */
	void syncFinished(boolean success, String message, boolean refreshView, Exception exception,
			boolean fullResync, Object syncObject, DayEntry... days);

	void calendarRemoved(Calendar calendar);

	void calendarAdded(Calendar calendar);

	void downloadingColors(Account account);

	void uploadingChanges(Account account);

	void wrongPassword(TasksAccount account);

	void syncProgress(@NotNull GTasksList list);
}
