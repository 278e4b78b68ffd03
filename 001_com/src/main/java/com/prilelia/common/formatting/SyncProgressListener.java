/*
 * Receives progress during a sync: free-text messages, each calendar or event handled, and the
 * calendar list being downloaded for an account.
 */
package com.prilelia.common.formatting;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;

import java.util.List;

public interface SyncProgressListener {
	void syncProgressMsg(final String msg);

	void syncProgress(final Calendar calendar);

	void syncProgress(final Event event);

	void downloadingCalendarList(final List<Calendar> calendars, final Account account);
}
