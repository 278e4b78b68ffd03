/*
 * Timer task that moves the red current-time line to the y position of the calendar data's current
 * time. It stops its own timer once the layout has left the scene.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.Utils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Updates the indicator line position.
 *
 */
final class IndicatorUpdateTask extends TimerTask {

	private DayViewLayout layout;
	private Calendar calendar;
	private Timer timer;

	IndicatorUpdateTask(DayViewLayout layout, Calendar calendar,
			Timer timer) {
		this.layout = layout;
		this.calendar = calendar;
		this.timer = timer;
	}

	@Override
	public final void run() {
		int timeOnY = layout.getYForTime(calendar, layout.calendarData.getNow());
		// Timer threads are not the JavaFX thread, so the node position is set through
		// Platform.runLater.
		Platform.runLater(() -> layout.redLine.setLayoutY(timeOnY));
		System.out.println("Time on y: " + timeOnY);
		// The update for this tick is already queued, so cancelling only prevents later ticks.
		if (!Utils.isAttachedToScene(layout)) {
			timer.cancel();
		}
	}

}
