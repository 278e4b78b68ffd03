package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.network.TaskProcessor2;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.List;

/**
 * Sets task completions.
 */
final class TaskCompletionProcessor implements TaskProcessor2 {

	/**
	 * The list of tasks.
	 */
	private GTasksList list;

	/**
	 * Whether to mark the objects as completed or as not completed.
	 */
	private boolean markCompleted;

	/**
	 * Updates list.
	 */
	private List updates;

	/**
	 * The original task, saved for the updates synchronization logic list.
	 */
	private GTasksTask task;

	/**
	 * Persistence manager.
	 */
	private CalendarDataManager persistence;

	/**
	 * Creates the task completion processor.
	 *
	 * @param list the list in which to set the completion
	 * @param markCompleted whether to mark the objects as completed or as not completed
	 * @param updates task updates list
	 * @param task the current task, saved in the updates list as the old value
	 * @param persistence the persistence manager
	 */
	TaskCompletionProcessor(GTasksList list, boolean markCompleted, List updates, GTasksTask task,
                            CalendarDataManager persistence) {
		super();
		this.list = list;
		this.markCompleted = markCompleted;
		this.updates = updates;
		this.task = task;
		this.persistence = persistence;
	}

	@Override
	public final void process(GTasksTask task) {
		// Tasks already in the target state are skipped: nothing is recorded or saved for them.
		if (task.isCompleted() != this.markCompleted) {
            // add the update to the list for the synchronization logic
            updates.add(new TaskUpdate(TaskUpdate.Type.MODIFY, this.task,
                    this.task.getDueDateAsDate(persistence.getTimeZone())));

            // set the completion and check recurrence
            task.setCompletedAndCheckRecurrence(this.markCompleted, persistence);

            // mark the task to be uploaded
            task.setNeedsUpload(true);
			// With "tasksduedatecomp" on, only completing a task, not reopening it, moves its due
			// date to now.
			if (this.markCompleted && PropertyUtils.getBooleanPropertyOrDefault("tasksduedatecomp", false)) {
				task.setDueDateFromDate(persistence.getNow(), false);
			}
			// With "taskssetduedatesubtasks" on, a processed task that has a due date takes the
			// stored task's due date.
			if (PropertyUtils.getBooleanPropertyOrDefault("taskssetduedatesubtasks", false) && task.isHasDueDate()) {
				task.setDueDate(this.task.getDueDate());
			}

			// add the update to the list for the synchronization logic
            updates.add(new TaskUpdate(TaskUpdate.Type.MODIFY, this.task,
                    this.task.getDueDateAsDate(persistence.getTimeZone())));
			
			// The save comes last, so every change made above is included. Both update records
			// refer to the stored task, not to the processed one.
			persistence.getNetworkService().saveTask(task);
        }
	}

}
