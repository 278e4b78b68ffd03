/*
 * Runs uploadChanges for the manager's account on a background thread without forcing, so the
 * Wi-Fi-only setting applies. Exceptions are printed rather than thrown, so the thread ends
 * quietly; syncAll starts it.
 */
package com.prilelia.desktop.network;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;

import java.util.TimeZone;

final class SyncRunnable implements Runnable {
	private GoogleTasksManager manager;
	private UiUtils callback;
	private ConvertTranslations translations;
	private TimeZone zone;

	SyncRunnable(GoogleTasksManager manager, UiUtils uiUtils, ConvertTranslations translations, TimeZone timeZone) {
		this.manager = manager;
		callback = uiUtils;
		this.translations = translations;
		zone = timeZone;
	}

	@Override
	public final void run() {
		try {
			manager.uploadChanges(callback, translations, manager.account, false, zone);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
