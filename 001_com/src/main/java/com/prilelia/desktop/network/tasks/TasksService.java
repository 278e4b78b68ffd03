package com.prilelia.desktop.network.tasks;

import com.prilelia.common.http.NotFoundException;
import com.prilelia.common.tasks.events.TaskSyncException;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.tasks.TaskListEntry2;

import app.content.UiUtils;

import java.io.IOException;
import java.util.List;

/**
 * Operations the desktop client needs from a task backend. In GoogleTasksService the boolean
 * results are always true, and failures arrive as exceptions instead.
 */
public interface TasksService {
    /**
     * Connects to the task webservice.
     * @param uiUtils passed on for the authentication
     * @param account the account for authentication
     * @return a list of TaskListEntry2 objects
     */
    List<TaskListEntry2> connect(UiUtils uiUtils, TasksAccount account);

    /**
     * Downloads the tasks of a task list in a new thread.
     * @param mlist the task list to download
     * @return the started thread
     */
    Thread downloadTasksAsync(GTasksList mlist);

    /**
     * Creates a new list.
     * @param name of the new list
     * @return the new list's id
     */
    String createList(String name);

    /**
     * Updates a task list (i.e. renames it).
     * @param list
     *            the task list
     * @return {@code true}
     */
    boolean updateList(GTasksList list);

    /**
     * Deletes a task list.
     * @param mlist the task list to delete
     * @return {@code true}
     */
    boolean deleteList(GTasksList mlist) throws IOException;

    /**
     * Saves a task. The task is saved to the list {@code mlist} - it doesn't
     * have to be the task's source list. If a task has changed its parent, the
     * parent's pk has to be set in {@link GTasksTask#setParentId(int)}.
     *
     * @param task
     *            the task to save
     * @param mlist
     *            the list where to save the task
     * @return {@code true}
     */
    boolean saveTask(GTasksTask task, GTasksList mlist) throws TaskSyncException, NotFoundException;

    /**
     * Clears completed tasks of the lists {@code taskLists}.
     * @param taskLists a List of tasklists
     * @return {@code true}
     */
    boolean clearCompleted(List<GTasksList> taskLists);

    /**
     * Checks if the service is authorized.
     * @return true if it is authorized
     */
    boolean isAuthorized();

    /**
     * Downloads all task lists that are new or have changed since the last
     * update.
     * @param account
     *            the account to use (for getting GTasksManager etc.)
     * @return a List of the new or changed task lists
     */
    List<TaskListEntry2> downloadLists(TasksAccount account);

}
