package com.prilelia.desktop.view.day;

/**
 * Interface to query whether the user is either dragging or resizing an
 * event in the day view.
 *
 */
public interface DragStateQuery {

	/**
	 * Dragging and resizing are reported separately so callers can tell them apart.
	 */
	public boolean isDragging();
	
	public boolean isResizing();
	
}
