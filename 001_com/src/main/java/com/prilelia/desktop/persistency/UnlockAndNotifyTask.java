/*
 * Rebuilds the manager's birthday data while holding its lock, then optionally schedules a
 * filter-changed notification on the JavaFX thread.
 */
package com.prilelia.desktop.persistency;

import javafx.application.Platform;

import com.prilelia.desktop.view.PopupButton;

final class UnlockAndNotifyTask implements Runnable {

	private boolean notifyListeners;
	final CalendarDataManager manager;

	UnlockAndNotifyTask(CalendarDataManager manager, boolean notifyListeners) {
		this.manager = manager;
		this.notifyListeners = notifyListeners;
	}

	public final void run() {
		// skip if another refresh is already waiting for the lock
		if(!this.manager.lock.hasQueuedThreads()) {
			this.manager.lock.lock();
			CalendarDataManager.rebuildBirthdaysOf(this.manager);
			this.manager.lock.unlock();
			if(this.notifyListeners) {
				final PopupButton viewHelper = this.manager.viewHelper;
				// The notification is posted only when a view helper exists; runLater moves the
				// listener calls onto the JavaFX application thread.
				if (viewHelper!=null) {
					Platform.runLater(new NotifyRunnable(this));
				}
			}

		}
	}
}
