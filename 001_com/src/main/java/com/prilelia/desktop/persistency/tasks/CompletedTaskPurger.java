package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskProcessor2;
import com.prilelia.desktop.persistency.Database;

import java.util.Iterator;
import java.util.List;

/**
 * Purges completed tasks from a task list automatically. Optionally only for a given
 * task list ({@link TaskList}).
 *
 */
final class CompletedTaskPurger implements TaskProcessor2 {
	private CalDavTaskSync owner;
	private TaskList taskList;

	/**
	 * Creates a new completed task purger.
	 * 
	 * @param owner the calling object
	 * @param taskList the task list to purge completed tasks for or <code>null</code>
	 * if for all tasks
	 */
	CompletedTaskPurger(CalDavTaskSync owner, TaskList taskList) {
		this.owner = owner;
		this.taskList = taskList;
	}
	
	/**
	 * Marks completed tasks as deleted if all their subtasks are also completed.
	 * 
	 * @see com.prilelia.desktop.network.TaskProcessor2#process(com.prilelia.desktop.model.db.GTasksTask)
	 */
	@Override
	public final void process(GTasksTask task) {
		// A null taskList means tasks of every list are checked; otherwise only tasks whose list
		// key equals that list's primary key.
		if (taskList == null || task.getFkTasksList() == taskList.getPk()) {
			if (task.isCompleted()) {
				// the task and its subtasks
				List otherTaskList = task.get_thistaskslist().getArrayWithChildrenOf(task);

				// Stays true unless some entry is not completed, so an empty array leaves the task
				// purgeable.
				boolean completed = true;
				for (Iterator it2 = otherTaskList.iterator(); it2.hasNext();) {
					GTasksTask task2 = (GTasksTask)it2.next();
					if (!task2.isCompleted()) {
						completed = false;
						break;
					}
				}
				
				if (completed) {
					// The task is flagged deleted and for upload, not removed, so the needs-upload
					// collectors still pick it up.
					task.setDeleted(true);
					task.setNeedsUpload(true);
					Database.getInstance().save(task);
				}
			}
		}
	}

}
