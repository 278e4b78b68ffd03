package com.prilelia.desktop.view.detail;

import java.util.TimerTask;

/**
 * Saves the latest changes into the editable event.
 *
 */
final class DetailRefreshTask extends TimerTask {

	private DetailView view;

	DetailRefreshTask(DetailView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		// Runs on the timer thread, not the JavaFX thread.
		view.saveEdits();
		
	}

}
