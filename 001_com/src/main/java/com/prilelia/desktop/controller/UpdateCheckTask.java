package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.TimerTask;

import javafx.stage.Window;

/**
 * Task that checks for updates.
 */
final class UpdateCheckTask extends TimerTask {

	/**
	 * The update manager that processes the update.
	 */
	private UpdateManager owner;
	/**
	 * The window.
	 */
	private Window window;
	
	/**
	 * Constructor.
	 * 
	 * @param owner The update manager.
	 * @param window The window.
	 */
	UpdateCheckTask(UpdateManager owner, Window window) {
		this.owner = owner;
		this.window = window;
	}
	
	@Override
	public void run() {
		final PropertyUtils.DownloadUpdatesOptions downloadUpdatesOptions = PropertyUtils.enumPreference(PropertyUtils.DownloadUpdatesOptions.values(), "downlupd", 0).get();
		// The preference is read on every timer run, so switching to NEVER takes effect at the
		// next run without rescheduling.
		if (downloadUpdatesOptions != PropertyUtils.DownloadUpdatesOptions.NEVER) {
			Thread t;
			// The check runs on its own thread, so a slow check does not hold the Timer thread
			// that other scheduled tasks share.
			t = new Thread(() -> owner.checkForUpdates(false, window));

			t.start();
		}
	}
	
}
