/*
 * Acts as a TaskProcessor2: each task the walker passes in is tested against one day in the given
 * zone, and matches are appended to the caller's list in place.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.GTasksTask;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

/**
 * Collects the tasks to display for a day: the tasks due on that day, or, without a day, the tasks due before today.
 */
final class TaskDueBeforeFilter implements TaskProcessor2 {
	private final GoogleTasksManager manager;
	private final TimeZone zone;
	private final Date date;
	private final List<TaskItem> found;

	TaskDueBeforeFilter(GoogleTasksManager manager, TimeZone zone, Date date, List<TaskItem> found) {
		this.manager = manager;
		this.zone = zone;
		this.date = date;
		this.found = found;
	}

	@Override
	public final void process(GTasksTask task) {
		Date due = task.getDueDateAsDate(zone);
		// Tasks without a due date are never collected.
		if (due == null) {
			return;
		}
		Calendar dueDay = Calendar.getInstance(zone);
		dueDay.setTime(due);
		Calendar day = Calendar.getInstance(zone);
		if (date == null) {
			// Today truncated to midnight in the zone, so a task due yesterday at 23:00 is
			// collected and one due today at 00:00 is not.
			day = DateUtils.truncate(day, Calendar.DATE);
			if (dueDay.before(day)) {
				found.add(task);
			}
		} else {
			day.setTime(date);
			// Only the calendar day in the zone counts; the hour of the due date is ignored.
			if (DateUtils.isSameDay(dueDay, day)) {
				found.add(task);
			}
		}
	}
}
