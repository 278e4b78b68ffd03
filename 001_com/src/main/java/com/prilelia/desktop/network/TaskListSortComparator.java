package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskList;

import java.util.Comparator;

/**
 * Orders task lists by their account (in the order of the accounts), then by their sort position.
 */
final class TaskListSortComparator implements Comparator<TaskList> {
    private final TaskSyncManager owner;

    TaskListSortComparator(TaskSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public int compare(TaskList list1, TaskList list2) {
        int account1 = owner.getAccounts().indexOf(owner.getAccountByPk(list1.getFkAccount()));
        int account2 = owner.getAccounts().indexOf(owner.getAccountByPk(list2.getFkAccount()));
        if (account1 != account2) {
            return Integer.compare(account1, account2);
        }
        return Integer.compare(list1.getSortpos(), list2.getSortpos());
    }
}
