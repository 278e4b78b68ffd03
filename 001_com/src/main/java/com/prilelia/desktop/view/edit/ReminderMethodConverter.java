/*
 * Turns a reminder method into its localized label for display in the method combo box.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;

import java.util.ResourceBundle;

import javafx.util.StringConverter;

final class ReminderMethodConverter extends StringConverter<ReminderMethod> {
	private ResourceBundle bundle;
	private ReminderRow row;

	ReminderMethodConverter(ReminderRow row, ResourceBundle bundle) {
		this.row = row;
		this.bundle = bundle;
	}

	/**
	 * Returns null for any text, so no typed string maps back to a method. The method combo box in
	 * ReminderRow is never made editable.
	 */
	@Override
	public final ReminderMethod fromString(String string) {
		return null;
	}

	@Override
	public final String toString(ReminderMethod object) {
		return object.getLabel(bundle);
	}

}
