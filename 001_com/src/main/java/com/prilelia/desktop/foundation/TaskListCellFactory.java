/*
 * Supplies cells to a JavaFX ListView of task lists; each call creates a new TaskListCell tied to
 * this factory.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class TaskListCellFactory implements Callback<ListView<TaskList>, ListCell<TaskList>> {
	@Override
	public ListCell<TaskList> call(ListView<TaskList> listView) {
		return new TaskListCell(this);
	}
}
