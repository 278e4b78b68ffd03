/*
 * Gives the length of DragDropContainer.draggedEvent in whole minutes.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.MinutesProvider;

/**
 * Provides the duration for events from the dragged event.
 */
final class DragDurationProvider implements MinutesProvider {

	private DragDropHandler owner;

	DragDurationProvider(DragDropHandler handler) {
		this.owner = handler;
	}

	@Override
	public final int getMinutes() {
		// Milliseconds to minutes with integer division: 5,400,000 ms gives 90, and 90,059 ms
		// gives 1.
		return (int) ((DragDropContainer.draggedEvent.getEndTime().getTime() - DragDropContainer.draggedEvent
				.getStartTime().getTime()) / 1000 / 60);
	}
}
