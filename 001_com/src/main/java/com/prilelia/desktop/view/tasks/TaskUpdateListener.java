/*
 * An empty change array schedules a debounced reload on the JavaFX thread. A non-empty array is
 * walked in order until the first change that needs a full reload.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.ValueListener;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;

import javafx.application.Platform;

/**
 * Called when tasks have changed; updates the entries of the task view.
 * <p>
 *     Modified tasks are updated in place, any other change reloads all task data.
 * </p>
 */
final class TaskUpdateListener implements ValueListener<TaskFilter> {

    final TaskView taskView;
    final CalendarDataManager settings;

    TaskUpdateListener(TaskView taskView, CalendarDataManager settings) {
        this.taskView = taskView;
        this.settings = settings;
    }

    @Override
    public void changed(TaskFilter[] value) {
        if (value.length == 0) {
            // The change gives no detail, so the reload is debounced and then run on the JavaFX
            // application thread.
            taskView.debouncer.debounce(() -> Platform.runLater(taskView::reloadTaskData), null);
        } else {
            // Read once so that every entry updated in this call uses the same notes setting.
            final boolean showNotes = PropertyUtils.getBooleanPropertyOrDefault("tasksshownotestasklist", true);
            for (TaskFilter update : value) {
                if (update instanceof TaskUpdate && ((TaskUpdate) update).hasTaskListOverride()) {
                    // A list override triggers a full reload; because the reload rebuilds
                    // everything, the remaining changes are skipped.
                    taskView.reloadTaskData();
                    break;
                } else if (update instanceof TaskUpdate && ((TaskUpdate) update).type == TaskUpdate.Type.MODIFY) {
                    // Update the existing entries of this task
                    taskView.entriesBox.getChildren().filtered(node -> {
                        // Only entries matching this update are replaced. For example, with the
                        // changes [MODIFY a, MODIFY b, DELETE c], the entries of a and b are
                        // updated, and then the change to c reloads everything.
                        if (node instanceof TaskListEntry && update.isInTaskList(((TaskListEntry) node))) {
                            return true;
                        } else {
                            return false;
                        }
                    }).forEach(new TaskEntryUpdater(this, update, showNotes));
                } else {
                    taskView.reloadTaskData();
                    break;
                }
            }
        }
    }

}
