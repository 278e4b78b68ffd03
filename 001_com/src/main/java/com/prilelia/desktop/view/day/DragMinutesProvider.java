/*
 * Turns the height of the node being dragged into a duration in minutes for a drop. It uses the
 * layout's hour height as the scale and snaps to the dragged event's stored duration when the two
 * nearly match.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.MinutesProvider;

/**
 * Provides the number of drag minutes.
 *
 */
final class DragMinutesProvider implements MinutesProvider {

	private DayViewLayout layout;
	
	DragMinutesProvider(DayViewLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final int getMinutes() {
		double pixelPerMinute = layout.hourHeight.get() / 60.0;
		// At an hour height of 60 there is 1 pixel per minute, so a minimum height of 88 gives 88
		// minutes.
		int minutes = (int) Math.round(DragDropContainer.draggedNode.getMinHeight() / pixelPerMinute);
		if (DragDropContainer.draggedEvent != null) {
			int eventMinutes = (int) ((DragDropContainer.draggedEvent.getEndTime().getTime() - DragDropContainer.draggedEvent.getStartTime().getTime()) / 60 / 1000);
			// Height rounding can drift by a few minutes. For a 90-minute event, 88 differs by 2,
			// which is under 5, so exactly 90 is returned.
			if (Math.abs(minutes - eventMinutes) < 5) {
				minutes = eventMinutes;
			}
		}
		return minutes;
	}	
	
}
