/*
 * Creates reminder method cells for the method combo box's list.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;

import java.util.ResourceBundle;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class ReminderMethodCellFactory implements
		Callback<ListView<ReminderMethod>, ListCell<ReminderMethod>> {

	private ReminderRow row;
	/**
	 * Package-visible because each cell created here reads its labels from this bundle through its
	 * owner reference.
	 */
	final ResourceBundle bundle;

	ReminderMethodCellFactory(ReminderRow row, ResourceBundle bundle) {
		this.row = row;
		this.bundle = bundle;
	}

	@Override
	public final ListCell<ReminderMethod> call(
			ListView<ReminderMethod> listView) {
		return new ReminderMethodCell(this);
	}

}
