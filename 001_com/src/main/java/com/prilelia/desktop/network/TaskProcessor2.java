package com.prilelia.desktop.network;

import com.prilelia.desktop.model.db.GTasksTask;

/**
 * Called for each task while walking a task list and its subtasks.
 */
public interface TaskProcessor2 {

	void process(GTasksTask task);
}
