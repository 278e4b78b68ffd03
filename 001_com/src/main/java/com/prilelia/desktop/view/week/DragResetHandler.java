/*
 * Sets the week view's shared drag offset back to -1, which the header resize handler reads as no
 * drag in progress.
 */
package com.prilelia.desktop.view.week;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class DragResetHandler implements EventHandler<MouseEvent> {

	private WeekViewsView weekViewsView;

	DragResetHandler(WeekViewsView weekViewsView) {
		this.weekViewsView = weekViewsView;
	}

	@Override
	public final void handle(MouseEvent event) {
		weekViewsView.dragOffset = -1;
	}

}
