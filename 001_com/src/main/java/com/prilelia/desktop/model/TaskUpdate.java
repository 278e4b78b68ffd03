/*
 * One add, modify or delete change, either to a single task on an optional date or to a whole task
 * list. As a TaskFilter it decides which dates and list entries the change affects. A list-level
 * update matches every date and entry; a task-level one matches by date and by task key.
 */
package com.prilelia.desktop.model;

import com.prilelia.common.tasks.events.TaskChangeListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public final class TaskUpdate implements TaskFilter {
  public TaskUpdate.Type type;
  private TaskList taskList;
  private Date date;
  public TaskItem task;

  @Override
  public final boolean isVisibleOnDate(Date date, CalendarDataManager calendarData, boolean includeUndated) {
    if(hasTaskListOverride()) {
      return true;
    }

    // An undated task shows only on today's date, and only when includeUndated is set.
    boolean undatedVisibleToday = includeUndated && this.date == null && calendarData.isToday(date);

    boolean overdueToday = PropertyUtils.getBooleanPropertyOrDefault("tasksoverduetoday", false);

    // With tasksoverduetoday on, a due date at or before the shown date counts when the shown date
    // is today, so a task due Monday still shows on Wednesday if Wednesday is today.
    if (overdueToday && this.date != null && !this.date.after(date) && calendarData.isToday(date)) {
      return true;
    }

    if (this.date != null) {
      // Exact millisecond equality, so 09:00 and 00:00 on the same day do not match.
      return this.date.equals(date);
    } else {
      return undatedVisibleToday;
    }
  }

  @Override
  public final boolean isInTaskList(TaskListEntry entry) {
    if(hasTaskListOverride()) {
      return true;
    }

    // Saved tasks (pk above 0) match by pk; unsaved ones match by identifier, where two null
    // identifiers also match.
    return task.getPk() > 0 ? entry.getTask().getPk() == task.getPk() : StringUtils.equals(entry.getTask().getIdentifier(), task.getIdentifier());
  }

  @Override
  public final boolean isVisible() {
    return true;
  }

  public final boolean hasTaskListOverride() {
    return taskList != null;
  }

  public final TaskList getTaskList(TaskChangeListener provider) {
    // For a task-level update the list is found through the task's list key, so task must be set
    // in that case.
    return hasTaskListOverride() ? taskList : provider.findTaskList(task.getFkTasksList());
  }

  public TaskUpdate(TaskUpdate.Type type, TaskItem task, Date d) {
    super();
    this.type = type;
    this.task = task;
    this.date = d;
  }

  /**
   * task and date stay null here; a non-null taskList makes every filter check pass.
   */
  public TaskUpdate(TaskUpdate.Type type, TaskList taskList) {
    super();
    this.type = type;
    this.taskList = taskList;
  }

	public enum Type {
	    ADD,
	    MODIFY,
	    DELETE
	}
}
