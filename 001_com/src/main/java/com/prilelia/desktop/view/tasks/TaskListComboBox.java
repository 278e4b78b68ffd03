/*
 * A combo box of task lists that mirrors the sync manager's observable taskLists. It keeps its own
 * copy, which is rebuilt on every change to the model list. The previously selected list is then
 * reselected by primary key when one with that key still exists. The same cell factory renders the
 * dropdown cells and the button cell.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.network.TaskSyncManager;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class TaskListComboBox extends ComboBox<TaskList> {

	private ObservableList<TaskList> items;

	public TaskListComboBox(CalendarDataManager calendarData) {
		TaskSyncManager taskSyncManager = calendarData.getNetworkService();
		ObservableList<TaskList> modelTaskLists = taskSyncManager.taskLists;
		// The combo shows a copy of the model list, so changes to the displayed items never alter
		// the sync manager's list.
		items = new ObservableListWrapper<>(new ArrayList<>(modelTaskLists));
		setItems(items);

		modelTaskLists.addListener((ListChangeListener) evt -> {
			// The selection is captured before setItems swaps in the new list.
			TaskList oldSelection = getSelectionModel().getSelectedItem();

			items = new ObservableListWrapper<>(new ArrayList<>(modelTaskLists));
			setItems(items);

			if (oldSelection != null) {
				Optional<TaskList> selection = items.stream()
						.filter(c -> {
							if (c.getPk() == oldSelection.getPk()) {
								return true;
							} else {
								return false;
							}
						})
						.findFirst();
				// When no list in the new copy has the old key, nothing is reselected.
				selection.ifPresent(taskList -> getSelectionModel().select(taskList));
			}
		});


		Callback<ListView<TaskList>, ListCell<TaskList>> factory = new TaskListCellFactory(this);
		setCellFactory(factory);
		// The button cell has no owning ListView, so the factory is called with null.
		setButtonCell(factory.call(null));
	}
}
