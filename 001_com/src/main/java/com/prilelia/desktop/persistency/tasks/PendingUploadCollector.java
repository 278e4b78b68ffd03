package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskProcessor2;

import java.util.List;

/**
 * Collects pending uploads for a local tasklist.
 *
 */
final class PendingUploadCollector implements TaskProcessor2 {
	private CalDavTaskSync owner;
	private List tasks;

	PendingUploadCollector(CalDavTaskSync owner, List tasks) {
		this.owner = owner;
		this.tasks = tasks;
	}
	
	/**
	 * Adds all pending uploads to {@link #tasks}.
	 * 
	 * @see com.prilelia.desktop.network.TaskProcessor2#process(com.prilelia.desktop.model.db.GTasksTask)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void process(GTasksTask task) {
		// Appends to the caller's list in place; a task processed twice is added twice.
		if (task.isNeedsUpload()) {
			tasks.add(task);
		}
	}

}
