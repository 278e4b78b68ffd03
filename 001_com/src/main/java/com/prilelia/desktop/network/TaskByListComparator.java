package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskList;

import java.util.Comparator;

/**
 * Orders tasks by the order of their task lists; the order within a list is kept (the sort is stable).
 */
final class TaskByListComparator implements Comparator<TaskItem> {
    private final TaskSyncManager owner;
    private final TaskListSortComparator listComparator;

    TaskByListComparator(TaskSyncManager owner) {
        this.owner = owner;
        this.listComparator = new TaskListSortComparator(owner);
    }

    @Override
    public int compare(TaskItem task1, TaskItem task2) {
        if (task1.getFkTasksList() == task2.getFkTasksList()) {
            return 0;
        }
        TaskList list1 = owner.findTaskList(task1.getFkTasksList());
        TaskList list2 = owner.findTaskList(task2.getFkTasksList());
        if (list1 == null || list2 == null) {
            return list1 == null ? (list2 == null ? 0 : 1) : -1;
        }
        return listComparator.compare(list1, list2);
    }
}
