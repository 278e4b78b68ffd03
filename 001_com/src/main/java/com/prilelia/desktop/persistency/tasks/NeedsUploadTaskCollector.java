/*
 * A task visitor that adds every task flagged as needing upload to a list supplied by the caller.
 * The caller then reads that list after one pass over its tasks.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskProcessor2;

import java.util.List;

/**
 * Collects tasks that need to be uploaded.
 *
 */
final class NeedsUploadTaskCollector implements TaskProcessor2 {
	private ToodledoTasksSynchronizer owner;
	/**
	 * Filled in place and never cleared here, so a list reused across passes keeps the tasks from
	 * earlier runs.
	 */
	private List tasks;

	NeedsUploadTaskCollector(ToodledoTasksSynchronizer owner,
			List tasks) {
		this.owner = owner;
		this.tasks = tasks;
	}
	
	/**
	 * Collects all tasks needing upload.
	 * 
	 * @see com.prilelia.desktop.network.TaskProcessor2#process(com.prilelia.desktop.model.db.GTasksTask)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void process(GTasksTask task) {
		if (task.isNeedsUpload()) {
			tasks.add(task);
		}
	}

}
