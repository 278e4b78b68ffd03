package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.GTasksTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sorts the tasks into a map by their due day; tasks without a due date go under {@link GoogleTasksManager#epochDate}.
 */
final class TaskDueDateGrouper implements TaskProcessor2 {
	private final GoogleTasksManager manager;
	private final TimeZone zone;
	private final Map<Date, List<TaskItem>> tasksByDate;

	TaskDueDateGrouper(GoogleTasksManager manager, TimeZone zone, Map<Date, List<TaskItem>> tasksByDate) {
		this.manager = manager;
		this.zone = zone;
		this.tasksByDate = tasksByDate;
	}

	@Override
	public final void process(GTasksTask task) {
		Date due = task.getDueDateAsDate(zone);
		tasksByDate.computeIfAbsent(due != null ? due : GoogleTasksManager.epochDate, d -> new ArrayList<>()).add(task);
	}
}
