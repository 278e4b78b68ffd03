/*
 * Creates required-type cells. Each cell reaches the localized bundle through this factory's owner
 * row and that row's parent settings.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

//CellFactory
final class RequiredTypeCellFactory
		implements
		Callback<ListView<RequiredType>, ListCell<RequiredType>> {

	private MultiContactSelectionControl control;
	/**
	 * Package-visible because each created cell reads its bundle through this row.
	 */
	final ContactInputRow owner;

	RequiredTypeCellFactory(ContactInputRow owner,
			MultiContactSelectionControl control) {
		this.owner = owner;
		this.control = control;
	}

	@Override
	public final ListCell<RequiredType> call(ListView<RequiredType> listView) {
		return new RequiredTypeCell(this);
	}

}
