package com.prilelia.desktop.controller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Refresh task. Run and automatically schedule to the next day.
 */
final class RefreshTask extends TimerTask {
	
	private Controller controller;

	/**
	 * Constructor.
	 * @param controller Controller.
	 */
	private RefreshTask(final Controller controller) {
		this.controller = controller;
	}

	/**
	 * Package-visible constructor; the byte argument is ignored.
	 * @param controller Controller.
	 * @param unused Ignored.
	 */
	RefreshTask(final Controller controller, final byte unused) {
		this(controller);
	}

	@Override
	public void run() {
		this.controller.refreshCalendarViews();
		// A TimerTask cannot be scheduled twice, so each run creates a fresh task, stores it in
		// the controller and schedules it for the start of the next day. The daemon Timer does not
		// keep the application alive.
		new Timer(true).schedule(this.controller.refreshTask = new RefreshTask(this.controller), this.controller.calendarData.addDays(1, this.controller.calendarData.getTodayStart()));
	}
}
