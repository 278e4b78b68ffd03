/*
 * Lets the timeline's hour height be dragged without moving the week view. The scroll link to the
 * day columns is removed when a drag starts and restored when it ends.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.view.day.DragCallback;
import com.prilelia.desktop.view.day.TimelineView;

import javafx.scene.control.ScrollPane;

final class TimelineScrollSync implements DragCallback {

	private WeekView weekView;
	private ScrollPane scrollPane;
	private TimelineView timeline;

	TimelineScrollSync(WeekView weekView, ScrollPane scrollPane, TimelineView timeline) {
		this.weekView = weekView;
		this.scrollPane = scrollPane;
		this.timeline = timeline;
	}

	@Override
	public final void onDragStart() {
		scrollPane.vvalueProperty().unbindBidirectional(weekView.views.getVValuePosition());
	}

	@Override
	public final void onDragEnd() {
		// Rounds the dragged height to a whole number, e.g. 41.6 becomes 42, before the scroll
		// positions are bound again.
		timeline.hourHeightProperty().set(Math.round(timeline.hourHeightProperty().get()));
		weekView.views.getVValuePosition().bindBidirectional(scrollPane.vvalueProperty());
	}

}
