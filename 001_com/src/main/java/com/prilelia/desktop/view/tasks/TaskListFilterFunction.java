/*
 * A predicate in Kotlin function form that answers true for a task list the task view currently
 * shows minimized.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.GTasksList;

import kotlin.jvm.functions.Function1;

final class TaskListFilterFunction implements Function1<GTasksList, Boolean> {

    private TaskView taskView;

    TaskListFilterFunction(TaskView taskView) {
        this.taskView = taskView;
    }

    @Override
    public Boolean invoke(GTasksList gTasksList) {
        return taskView.isListMinimized(gTasksList);
    }

}
