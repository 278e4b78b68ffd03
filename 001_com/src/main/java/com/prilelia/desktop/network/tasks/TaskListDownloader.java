/*
 * Runs on its own thread to replace one list's stored tasks with a fresh download. It fetches the
 * tasks through the owning service's client. Then, inside one database transaction, it deletes the
 * list's task rows and any links left without a task, clears the in-memory tasks, imports the
 * download through importTasks and restores the collapsed state. Failures are shown in an error
 * dialog naming the list instead of escaping run.
 */
package com.prilelia.desktop.network.tasks;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.tasks.Tasks;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

/**
 * A downloader for a task list (executed in a thread).
 */
final class TaskListDownloader implements Runnable {
    private GoogleTasksService owner;
    private GTasksList taskList;

    /**
     * @param owner the GoogleTasksService
     * @param taskList the task list to download
     */
    TaskListDownloader(GoogleTasksService owner, GTasksList taskList) {
        this.owner = owner;
        this.taskList = taskList;
    }

    @Override
    public void run() {
        try {
            PrileLiaHelper
                    .logInfo(
                            "PrileLia",
                            "Download tasklist "
                                    + this.taskList.getName());
            // The download finishes before the transaction starts, so an IOException leaves the
            // stored tasks untouched. The "tasksshowdeleted" property, false by default, is passed
            // to retrieveTasks.
            List<Tasks.Task> tasks = this.owner.httpClient
                    .retrieveTasks(this.taskList.getIdentifier(), null,
                            PropertyUtils.getBooleanPropertyOrDefault(
                                    "tasksshowdeleted", false));
            Database.getInstance().runTransaction((connection) -> {
                try {
                    // collect collapsed tasks
                    Set<String> collapsed = new HashSet<>();
                    // Collapsed state exists only on the rows about to be deleted, so it is
                    // captured first, keyed by server identifier because the rows and their pks
                    // are removed below.
                    for (TaskItem item : this.taskList.get_tasks()) {
                        if (item.isCollapsed()
                                && !StringUtils.isBlank(item.getIdentifier())) {
                            collapsed.add(item.getIdentifier());
                        }
                    }
                    // Tasks are deleted before links, because the second statement removes the
                    // links whose task row no longer exists.
                    PreparedStatement stmt = connection
                            .prepareStatement("DELETE FROM GTasksTask WHERE fkTasksList="
                                    + this.taskList.getPk());
                    stmt.executeUpdate();
                    stmt = connection
                            .prepareStatement("DELETE FROM GTasksTaskLink WHERE fkTask NOT IN (SELECT pk FROM GTasksTask)");
                    stmt.executeUpdate();

                    // The in-memory tasks are cleared to match the emptied table before
                    // importTasks fills the list again.
                    this.taskList.getTasks().clear();

                    PrileLiaHelper
                            .logInfo(
                                    "PrileLia",
                                    "Downloaded tasklist import "
                                            + this.taskList.getName());

                    this.owner.importTasks(this.taskList, tasks, connection);

                    // recollapse collapsed ones
                    for (TaskItem item : this.taskList.get_tasks()) {
                        // Only re-created tasks whose identifier was collapsed before the delete
                        // are marked and saved again.
                        if (item.getIdentifier() != null
                                && collapsed.contains(item.getIdentifier())) {
                            item.setCollapsed(true);
                            Database.getInstance().save((GTasksTask) item);
                        }
                    }

                    PrileLiaHelper
                            .logInfo(
                                    "PrileLia",
                                    "Downloaded tasklist "
                                            + this.taskList.getName());
                } catch (Exception e) {
                    // Exceptions inside the transaction callback are caught and shown here, so
                    // they do not leave the lambda.
                    e.printStackTrace();
                    DialogUtils.showError(
                            "Load Google Tasks ("
                                    + this.taskList.getName() + ")",
                            e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtils.showError("Load Google Tasks ("
                    + this.taskList.getName() + ")", e);
        }
    }
}
