/*
 * Widens or narrows a day header's date cell while the mouse drags, using the week view's shared
 * dragOffset as the last seen screen X.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.view.day.DayView;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class HeaderResizeHandler implements EventHandler<MouseEvent> {

	private WeekViewsView weekViewsView;
	private DayView dayHeader;

	HeaderResizeHandler(WeekViewsView weekViewsView, DayView dayHeader) {
		this.weekViewsView = weekViewsView;
		this.dayHeader = dayHeader;
	}

	@Override
	public final void handle(MouseEvent event) {
		if (weekViewsView.dragOffset != -1) {
			// Example: prefWidth 120, last X 300 and current X 315 give 135, kept between minWidth
			// and 1000. After a reset, the first event only records X.
			double newWidth = Math.min(1000, Math.max(dayHeader.dayHeaderDate.getMinWidth(),
					dayHeader.dayHeaderDate.getPrefWidth() + event.getScreenX() - weekViewsView.dragOffset));  
			dayHeader.dayHeaderDate.setPrefWidth(newWidth);
		}
		weekViewsView.dragOffset = event.getScreenX();
	}

}
