package com.prilelia.desktop.model.db;

import com.prilelia.desktop.network.TaskProcessor2;

import java.util.List;

/**
 * Collects tasks into a list.
 */
final class TaskListCollector implements TaskProcessor2 {

	/**
	 * The list of tasks.
	 */
	private GTasksList list;

	/**
	 * Resulting list of tasks.
	 */
	private List tasks;

	/**
	 * Creates the task list collector.
	 *
	 * @param list the source list
	 * @param tasks the target list
	 */
	TaskListCollector(GTasksList list, List tasks) {
		super();
		this.list = list;
		this.tasks = tasks;
	}

	@Override
	public final void process(GTasksTask task) {
		// Every task is appended without filtering, in the order process is called.
		tasks.add(task);
	}

}
