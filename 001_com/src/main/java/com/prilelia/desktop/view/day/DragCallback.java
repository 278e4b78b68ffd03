package com.prilelia.desktop.view.day;

/**
 * Callbacks for the start and end of dragging.
 *
 */
public interface DragCallback {

	/**
	 * Drag and drop started.
	 */
	public void onDragStart();
	
	/**
	 * Drag and drop ended.
	 */
	public void onDragEnd();
	
}
