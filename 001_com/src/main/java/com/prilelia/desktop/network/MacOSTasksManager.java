package com.prilelia.desktop.network;

import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.persistency.tasks.TasksSyncService;

/**
 * The task lists of a macOS reminders account, read over the native EventKit bridge of macOS.
 * The bridge exists only on macOS: on other systems TasksAccount.initTasksManager refuses the
 * account type with an UnsatisfiedLinkError, so no instance of this manager exists there.
 */
public abstract class MacOSTasksManager implements TasksSyncService {

    /**
     * Reads the tasks of the list again from the reminders store.
     *
     * @param taskList the task list
     */
    public abstract void reloadTaskList(GTasksList taskList);
}
