package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

public interface TaskFilter {

    boolean isVisibleOnDate(Date date, CalendarDataManager manager, boolean todo);

    boolean isInTaskList(TaskListEntry taskListEntry);

    boolean isVisible();

}
