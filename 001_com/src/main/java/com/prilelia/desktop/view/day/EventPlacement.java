package com.prilelia.desktop.view.day;

import com.prilelia.desktop.model.db.SimpleEvent;

import java.awt.Rectangle;

/**
 * Wrapper that contains the bounds in the grid and the calendardata event 
 * for an event along with the related view.
 *
 */
public final class EventPlacement {
	
	private SimpleEvent event;
	/**
	 * Package-private so that layout code in this package can read and change the bounds directly.
	 */
	Rectangle bounds;
	DayViewSingleEvent view;

	public EventPlacement(SimpleEvent event, Rectangle bounds,
			DayViewSingleEvent view) {
		this.event = event;
		this.bounds = bounds;
		this.view = view;
	}	
	
}
