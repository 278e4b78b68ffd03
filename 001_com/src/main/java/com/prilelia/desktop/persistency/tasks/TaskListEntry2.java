package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksList;

/**
 * Stores a task list and its UI name.
 *
 */
public final class TaskListEntry2 {
	
	/**
	 * The task list.
	 */
	public GTasksList taskList;

	/**
	 * The display name.
	 */
	public String displayName;

	public TaskListEntry2(GTasksList taskList, String displayName) {
		super();
		this.taskList = taskList;
		this.displayName = displayName;
	}

	/**
	 * Leaves displayName null, as TaskListSyncCallback does for every entry it adds.
	 */
	public TaskListEntry2(GTasksList taskList) {
		super();
		this.taskList = taskList;
		this.displayName = null;
	}

}
