/*
 * Supplies list-view cells for task lists, building a new TaskListCell tied to this factory each
 * time the list view asks.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class TaskListCellFactory implements Callback<ListView<TaskList>, ListCell<TaskList>> {

    private TaskListComboBox comboBox;

    TaskListCellFactory(TaskListComboBox comboBox) {
        this.comboBox = comboBox;
    }

    @Override
    public TaskListCell call(ListView<TaskList> param) {
        return new TaskListCell(this);
    }

}
