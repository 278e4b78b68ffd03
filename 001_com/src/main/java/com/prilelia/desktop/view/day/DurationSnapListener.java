package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.ChangeObserver;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.SimpleEvent;

/**
 * Sets the duration of the event from the height of the event view. The
 * values are rounded to 30 minute steps.
 *
 */
final class DurationSnapListener implements ChangeObserver {

	private DayViewLayout layout;
	private DayViewSingleEvent singleEvent;
	private SimpleEvent simpleEvent;

	DurationSnapListener(DayViewLayout layout, DayViewSingleEvent singleEvent,
			SimpleEvent simpleEvent) {
		this.layout = layout;
		this.singleEvent = singleEvent;
		this.simpleEvent = simpleEvent;
	}

	@Override
	public final void changed() {
		// Both the height and the rate are in pixels, so the quotient is in minutes.
		float pixelPerMinute = (float) (layout.hourHeight.get() / 60.0);
		long minutes = Math
				.round(singleEvent.getMinHeight() / pixelPerMinute);
		// Integer division rounds to the nearest half hour, with ties going up: 44 gives 30 and 45
		// gives 60. simpleEvent must be an EditingEvent.
		int snapped = (int) ((minutes + 15) / 30 * 30);
		((EditingEvent) simpleEvent).editableEvent.editor
				.setEventDuration(snapped);
	}

}
