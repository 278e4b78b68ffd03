package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;

import javafx.scene.input.DataFormat;

/**
 * Holds the task instance that is being dragged.
 */
public final class TaskDragData {

	/**
	 * Dragging data format for tasks.
	 */
	public static final DataFormat taskDataFormat = new DataFormat("application/calengootask");
	
	/**
	 * Static and unsynchronized, so the whole application holds only one dragged task at a time.
	 */
	public static GTasksTask draggedTask;

}
