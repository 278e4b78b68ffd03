/*
 * Advances completed recurring tasks to their next occurrence through
 * setCompletedAndCheckRecurrence and saves them. loadAllTasks runs it on every task after
 * download, before the following upload.
 */
package com.prilelia.desktop.network;

import com.prilelia.common.formatting.DateContext;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.persistency.Database;

final class RecurringTaskCompleter implements TaskProcessor2 {
	private GoogleTasksManager manager;
	private DateContext settings;

	RecurringTaskCompleter(GoogleTasksManager manager, DateContext context) {
		this.manager = manager;
		settings = context;
	}

	@Override
	public final void process(GTasksTask task) {
		if (task.isRecurring() && task.isCompleted()) {
			// complete recurring task, if requested;
			boolean needsUpload = task.isNeedsUpload();
			if (!task.setCompletedAndCheckRecurrence(true, settings)) {
				// wasn't recurred -> not modified
				task.setNeedsUpload(needsUpload);
			}
			Database.getInstance().save(task);
			
		}
	}
}
