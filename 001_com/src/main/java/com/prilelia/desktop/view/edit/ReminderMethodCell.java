/*
 * List cell that shows a reminder method by its label, which is localized through the resource
 * bundle held by the factory that created the cell.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;

import javafx.scene.control.ListCell;

final class ReminderMethodCell extends ListCell<ReminderMethod> {
	private ReminderMethodCellFactory owner;

	ReminderMethodCell(ReminderMethodCellFactory owner) {
		this.owner = owner;
	}

	@Override
	protected final void updateItem(ReminderMethod item, boolean empty) {
		super.updateItem(item, empty);

		if (!empty) {
			setText(item.getLabel(owner.bundle));
		}
	}
}
