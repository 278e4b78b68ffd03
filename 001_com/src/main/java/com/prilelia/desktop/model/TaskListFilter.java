package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;
import java.util.TimeZone;

public final class TaskListFilter implements TaskFilter {

    private TaskList taskList;

    public TaskListFilter(TaskList list) {
        this.taskList = list;
    }

    @Override
    public boolean isVisibleOnDate(Date date, CalendarDataManager manager, boolean withoutDueDates) {
        if (manager.hasTasksOn(date)) {
            return true;
        }

        if (!PropertyUtils.getBooleanPropertyOrDefault("tasksshowcollcal", true)) {
            final TimeZone timeZone = manager.getTimeZone();
            return taskList.getTasks().parallelStream().anyMatch(task -> {
                Date duedate = task.getDueDateAsDate(timeZone);
                return duedate != null && duedate.equals(date);});
        }

        return false;
    }

    @Override
    public boolean isInTaskList(TaskListEntry taskListEntry) {
        if (taskListEntry.getTask().getFkTasksList() == taskList.getPk()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        if (PropertyUtils.getBooleanPropertyOrDefault("tasksshowcollcal", true) &&
                !PropertyUtils.getBooleanPropertyOrDefault("tasksagendawithoutduedate", false) &&
                !PropertyUtils.getBooleanPropertyOrDefault("tasksdaywithoutduedate", false) &&
                !PropertyUtils.getBooleanPropertyOrDefault("tasksweekwithoutduedate", false) &&
                !PropertyUtils.getBooleanPropertyOrDefault("tasksmonthwithoutduedate", false)) {
            return false;
        } else {
            return true;
        }
    }

}
