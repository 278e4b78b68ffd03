package com.prilelia.desktop.network;

import app.content.UiUtils;
import com.prilelia.android.ConvertTranslations;

import java.util.TimeZone;

final class SyncRunnable implements Runnable {
	private GoogleTasksManager manager;
	private UiUtils callback;
	private ConvertTranslations translations;
	private TimeZone zone;

	SyncRunnable(GoogleTasksManager manager1, UiUtils uiUtils, ConvertTranslations translations1, TimeZone timeZone) {
		manager = manager1;
		callback = uiUtils;
		translations = translations1;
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
