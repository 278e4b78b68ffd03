/*
 * Shows a TaskList in a list cell as its name, with the text colored from the list's color value.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;

final class TaskListCell extends ListCell<TaskList> {
	private TaskListCellFactory factory;
	TaskListCell(TaskListCellFactory clcellf) {
		super();
		this.factory = clcellf;
	}

	@Override
	protected void updateItem(TaskList item, boolean empty) {
		super.updateItem(item, empty);
		TaskListCell th=this;
		TaskList cal=item;
		boolean b=((boolean) (empty));
		// An empty cell only clears its text; the text fill set for an earlier item stays as it
		// was.
		if (b) {
			th.setText("");
		} else {
			th.setText(cal.getName());
			th.setTextFill(DialogUtils.toColor(cal.getColor()));
		}

	}
}
