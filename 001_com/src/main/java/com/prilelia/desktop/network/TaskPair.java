package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.GTasksTask;

/**
 * A task and one of its subtasks, inserted after it into a list of entries.
 */
public final class TaskPair {

	public final TaskItem parent;
	public final GTasksTask subtask;

	public TaskPair(TaskItem parent, GTasksTask subtask) {
		this.parent = parent;
		this.subtask = subtask;
	}
}
