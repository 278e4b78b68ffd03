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
        TaskEntryUpdater self = this;
        int i = self.listener.taskView.entriesBox.getChildren().indexOf(node);
        final TaskItem task = ((TaskUpdate) update).task;
        Logger.getGlobal().info("setNeedsUpload=" + task.isNeedsUpload());
        if (task.isCompleted() && PropertyUtils.getBooleanPropertyOrDefault("taskshidecompleted", false) && PropertyUtils.getBooleanPropertyOrDefault("taskshidecompletedimmediately", false)) {
            self.listener.taskView.entriesBox.getChildren().remove(node);
        } else if (PropertyUtils.getBooleanPropertyOrDefault("taskshidefuture", false) && task.isHasDueDate() && task.getDueDateAsDate(self.listener.settings.getTimeZone()).after(self.listener.settings.addDays(1, self.listener.settings.getTodayStart()))) {
            self.listener.taskView.entriesBox.getChildren().remove(node);
        } else {
            self.listener.taskView.entriesBox.getChildren().set(i, new TaskListEntry(task, false, self.listener.taskView.layoutContext, null, showNotes, true, false, ((TaskUtils.ViewType) self.listener.taskView.viewTypeProperty.get()).isIndentTasks(), 0, self.listener.taskView.layoutContext.database.getNetworkService().getAccountForTask(task), true));
        }
    }

}
