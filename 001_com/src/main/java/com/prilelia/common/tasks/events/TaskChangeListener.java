/*
 * Callbacks for task changes: batched updates, refreshes scoped by filters, a full reset, and one
 * task change with its old and new state, position and insert flag, plus a lookup of a list by id.
 */
package com.prilelia.common.tasks.events;

import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;

public interface TaskChangeListener {

    void onTasksUpdated(TaskUpdate... updates);

    void onEntriesUpdated(TaskFilter... filters);

    void onReset();

    void onTaskChanged(GTasksTask oldTask, GTasksTask newTask, int position,
                       TaskList oldTaskList, GTasksList gTasksList,
                       boolean isInsert);

    TaskList findTaskList(int listId);
}
