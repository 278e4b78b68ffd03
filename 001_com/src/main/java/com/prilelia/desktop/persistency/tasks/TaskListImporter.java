package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.GTasksTaskLink;
import com.prilelia.desktop.persistency.Database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

/**
 * Imports all tasks from a {@link GTasksList}.
 *
 */
final class TaskListImporter implements Runnable {
	private CalDavTaskSync owner;
	private GTasksList taskList;
	private List remoteTasks;
	private Set importedIdentifiers;

	TaskListImporter(CalDavTaskSync owner, GTasksList taskList,
			List remoteTasks, Set importedIdentifiers) {
		this.owner = owner;
		this.taskList = taskList;
		this.remoteTasks = remoteTasks;
		this.importedIdentifiers = importedIdentifiers;
	}

	@Override
	public final void run() {
		// All local tasks of this list are dropped first and rebuilt from remoteTasks, so pks
		// change on every import.
		Database.getInstance().deleteWhere(
				"fkTasksList=" + taskList.getPk(), GTasksTask.class, null);

		// clean up all tasks that are not referenced from a task list
		Database.getInstance().deleteWhere(
				"fkTask NOT IN (SELECT pk FROM GTasksTask)",
				GTasksTaskLink.class, null);

		// read all tasks again
		taskList.getTasks().clear();
		PrileLiaHelper.logInfo("PrileLia", //$NON-NLS-1$
				"Downloaded tasklist import " + taskList.getName()); //$NON-NLS-1$
		// Zero marks the first task as having no predecessor.
		int prevPk = 0;

		for (final Iterator it = remoteTasks.iterator(); it.hasNext();) {
			// copy each downloaded task into a new local task
			final GTasksTask remoteTask = (GTasksTask)it.next();
			GTasksTask task = new GTasksTask();
			task.setIdentifier(remoteTask.getIdentifier());
			task.setFkTasksList(taskList.getPk(), taskList);
			task.setName(remoteTask.getName());
			task.setNote(remoteTask.getNote());
			task.setCompleted(remoteTask.isCompleted());
			task.setPriority(remoteTask.getPriority());
			task.setDueDate(remoteTask.getDueDate());
			task.setHasDueTime(remoteTask.isHasDueTime());
			task.setDueHour(remoteTask.getDueHour());
			task.setDueMinute(remoteTask.getDueMinute());
			task.set_relatedTo(remoteTask.get_relatedTo());
            task.setTitle(remoteTask.getTitle());
            task.setUrl(remoteTask.getUrl());

			// Fix the Previous Task ids.
			task.setPrevTaskPk(prevPk);
			// Save must come before getPk, since the pk read next becomes the following task's
			// predecessor.
			Database.getInstance().save(task);
			prevPk = task.getPk();

			taskList.addTask(task);
			importedIdentifiers.add(remoteTask.getIdentifier());
		}
		// Rearrange the subtasks.
		final List tasksCopy = new ArrayList(taskList.get_tasks());
		for (final Iterator it = tasksCopy.iterator(); it
				.hasNext();) {
			final GTasksTask task = (GTasksTask)it.next();
			if (!StringUtils.isBlank(task.get_relatedTo())) {
				GTasksTask foundParent = null;
				// Linear search over all tasks; with duplicate identifiers the first match becomes
				// the parent.
				for (final Iterator intIt = tasksCopy.iterator(); intIt.hasNext();) {
					final GTasksTask parentCandidate = (GTasksTask)intIt
							.next();
					if (StringUtils.equals(parentCandidate.getIdentifier(),
							task.get_relatedTo())) {
						foundParent = parentCandidate;
						break;
					}
				}

				if (foundParent != null) {
					// it is a child
					task.setParentId(foundParent.getPk());
					Database.getInstance().save(task);
					// Removing first makes indexOf see the list without the child, so it lands
					// directly after its parent.
					taskList.get_tasks().remove(task);
					taskList.get_tasks().add(
							taskList.get_tasks().indexOf(foundParent) + 1,
							task);
				}
			}
		}

		// delete tasks that were deleted outside of PrileLia
		for (final Iterator it = new ArrayList(taskList.get_tasks()).iterator(); it.hasNext();) {
			final GTasksTask task = (GTasksTask)it.next();
			// A task is kept only if its identifier is blank or was imported, and it has an
			// identifier or awaits upload.
			if (!(((StringUtils.isBlank(task.getIdentifier())) || // DO NOT DELETE
																	// LOCAL
																	// TASKS
																	// THAT
																	// WERE
																	// NOT
																	// UPLOADED
																	// YET
					importedIdentifiers.contains(task.getIdentifier())) && (task.getIdentifier() != null || task.isNeedsUpload()))) {
				owner.deleteTask(task);
			}
		}

		// reorder the tasks so that subtasks follow their parent task

		// first step: find top-level tasks
		final List topLevelTasks = new ArrayList();
		// Starts with all tasks; the top-level ones are removed below, leaving only tasks with a
		// relatedTo value.
		final List childTasks = new ArrayList(taskList.get_tasks());
		for (final Iterator it = new ArrayList(taskList.get_tasks()).iterator(); it
				.hasNext();) {
			final GTasksTask task = (GTasksTask)it.next();
			if (StringUtils.isBlank(task.get_relatedTo())) {
				topLevelTasks.add(task);
			}
		}
		childTasks.removeAll(topLevelTasks);
		// now add each child to it
		boolean repeat;
		// Each pass attaches at most one child per task, inserted right after it, so the next
		// index visits that child and its own children come next. Later siblings end up first: P
		// with children A, B becomes P, A, then P, B, A.
		do {
			repeat = false;
			for (int i = 0; i < topLevelTasks.size(); i++) {
				final GTasksTask task = (GTasksTask)topLevelTasks.get(i);
				// Tasks without an identifier cannot be parents.
				if (task.getIdentifier() != null) {
					for (final Iterator it = childTasks.iterator(); it
							.hasNext();) {
						final GTasksTask childTask = (GTasksTask)it
								.next();
						if (StringUtils.equals(task.getIdentifier(),
								childTask.get_relatedTo())) {
							topLevelTasks.add(i + 1, childTask);
							childTasks.remove(childTask);
							repeat = true;
							break;
						} 
					}
				}
			}

		} while (repeat);
		// keep tasks whose parent is not in this list
		topLevelTasks.addAll(childTasks);

		// delete old list, add it again in right order and fix prevTask.
		taskList.get_tasks().clear();
		taskList.get_tasks().addAll(topLevelTasks);

		// Predecessor links were set in download order above and must be rebuilt for the new
		// order.
		taskList.fixPrevTaskConnections(false, true);

		PrileLiaHelper.logInfo("PrileLia", //$NON-NLS-1$
				"Downloaded tasklist " + taskList.getName()); //$NON-NLS-1$
	}

}
