/*
 * Contract for a stored task list. It covers name, account key, sort position, colour, minimized
 * and show-completed flags, its tasks and uncompleted count, plus ways to add, delete or remove
 * tasks. get_completedMacOSTasks and get_macOSCompletedCount return Futures, so callers must wait
 * for their results.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.PrimaryKeyed;
import com.prilelia.desktop.network.TaskSyncManager;

import java.util.List;
import java.util.concurrent.Future;

public interface TaskList extends PrimaryKeyed {
    String getName();

    @Override
    int getPk();

    void addTasksToTop(List<? extends TaskItem> t);

    int getSortpos();

    void setSortpos(int sortpos);

    List<? extends TaskItem> getTasks();

    boolean isMinimized();

    int getFkAccount();

    void setDeleted(boolean deleted);

    void setModified(boolean modified);

    List<GTasksTask> get_tasks();

    boolean isShowCompleted();

    void setShowCompleted(boolean b);

    Future<List<GTasksTask>> get_completedMacOSTasks();

    List<GTasksTask> getArrayWithChildrenOf(GTasksTask t);


    /**
     * Unlike removeAllTasks, deletion is given a TaskSyncManager to work with.
     */
    void deleteTasks(List<GTasksTask> tasks, TaskSyncManager p);

    void setColor(int i);

    int getColor();

    void removeAllTasks(List<GTasksTask> tasks);

    int getNumberOfUncompletedTasks();

    Future<Integer> get_macOSCompletedCount();
}
