/*
 * Renders a task list in a list view as its name drawn in the list's own color, with empty cells
 * showing no text.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;

final class TaskListCell extends ListCell<TaskList> {

    private TaskListCellFactory factory;

    TaskListCell(TaskListCellFactory factory) {
        super();
        this.factory = factory;
    }

    @Override
    protected void updateItem(TaskList item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            // Only the text is cleared here; the fill from an earlier item stays.
            setText("");
        } else {
            this.setText(item.getName());
            setTextFill(DialogUtils.toColor(item.getColor()));
        }
    }

}
