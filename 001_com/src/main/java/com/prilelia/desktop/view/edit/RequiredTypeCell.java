/*
 * List cell that shows a required type by the localized string stored under its string id.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;

import javafx.scene.control.ListCell;

// ListCell
final class RequiredTypeCell extends ListCell<RequiredType> {
	private RequiredTypeCellFactory owner;

	RequiredTypeCell(RequiredTypeCellFactory owner) {
		this.owner = owner;
	}

	@Override
	protected final void updateItem(RequiredType item, boolean empty) {
		super.updateItem(item, empty);
		// The graphic is cleared and empty cells get empty text, so a reused cell keeps no stale
		// content.
		setGraphic(null);

		if (empty) {
			setText("");
		} else {
			setText(owner.owner.parent.programSettings.bundle
					.getString(item.getString_id()));
		}
	}

}
