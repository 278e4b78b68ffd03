package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.TasksAccount;

/**
 * Called for each task of the visible accounts, with the account and the list it belongs to.
 */
public interface TaskProcessor {

	void processTask(TasksAccount account, TaskList taskList, TaskItem task);
}
