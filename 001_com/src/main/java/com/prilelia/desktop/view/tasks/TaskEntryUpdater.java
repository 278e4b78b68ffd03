/*
 * Refreshes one task entry node in the task view after a task was modified. The node is removed
 * when the hide-completed or hide-future settings exclude the task. Otherwise it is replaced at
 * the same index by a newly built entry that uses the current view type's indent setting and the
 * task's account.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.scene.Node;

final class TaskEntryUpdater implements Consumer<Node> {

    private TaskFilter update;
    private boolean showNotes;
    private TaskUpdateListener listener;

    TaskEntryUpdater(TaskUpdateListener listener, TaskFilter update, boolean showNotes) {
        this.listener = listener;
        this.update = update;
        this.showNotes = showNotes;
    }

    @Override
    public void accept(Node node) {
        // The index is taken before any change so that the replacement lands in the node's own
        // slot.
        int i = listener.taskView.entriesBox.getChildren().indexOf(node);
        // Assumes the filter is a TaskUpdate; any other type fails this cast.
        final TaskItem task = ((TaskUpdate) update).task;
        Logger.getGlobal().info("setNeedsUpload=" + task.isNeedsUpload());
        if (task.isCompleted() && PropertyUtils.getBooleanPropertyOrDefault("taskshidecompleted", false) && PropertyUtils.getBooleanPropertyOrDefault("taskshidecompletedimmediately", false)) {
            listener.taskView.entriesBox.getChildren().remove(node);
        } else if (PropertyUtils.getBooleanPropertyOrDefault("taskshidefuture", false) && task.isHasDueDate() && task.getDueDateAsDate(listener.settings.getTimeZone()).after(listener.settings.addDays(1, listener.settings.getTodayStart()))) {
            // Reached when hiding future tasks is on and the due date lies after today's start
            // plus one day, for example a task due tomorrow at 09:00 when today starts at 00:00.
            listener.taskView.entriesBox.getChildren().remove(node);
        } else {
            listener.taskView.entriesBox.getChildren().set(i, new TaskListEntry(task, false, listener.taskView.layoutContext, null, showNotes, true, false, ((TaskUtils.ViewType) listener.taskView.viewTypeProperty.get()).isIndentTasks(), 0, listener.taskView.layoutContext.database.getNetworkService().getAccountForTask(task), true));
        }
    }

}
