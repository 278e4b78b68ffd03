package com.prilelia.desktop.view.day;

import com.prilelia.desktop.model.db.SimpleEvent;

/**
 * Allows access to drag-and-drop properties for Event objects.
 *
 */
public interface DraggableEvent {

	/**
	 * Sets or clears the dragging state of this event.
	 */
	public void setDragging(boolean dragging);
	
	public SimpleEvent getSimpleEvent();
	
}
