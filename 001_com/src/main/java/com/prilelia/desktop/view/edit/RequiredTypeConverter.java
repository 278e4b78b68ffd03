/*
 * Converts required types to and from their localized labels, using the bundle in the contact
 * input row's parent settings.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;

import javafx.util.StringConverter;

import org.apache.commons.lang.StringUtils;

final class RequiredTypeConverter extends StringConverter<RequiredType> {

	private ContactInputRow owner;
	private MultiContactSelectionControl control;

	RequiredTypeConverter(ContactInputRow owner,
			MultiContactSelectionControl control) {
		this.owner = owner;
		this.control = control;
	}

	/**
	 * Checks each type in declaration order and returns the first one whose localized label equals
	 * the text exactly. Text that matches no label, including null, gives null.
	 */
	@Override
	public final RequiredType fromString(String string) {
		for (MultiContactSelectionControl.RequiredType type : MultiContactSelectionControl.RequiredType
				.values()) {
			if (StringUtils.equals(
					owner.parent.programSettings.bundle.getString(type
							.getString_id()), string)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public final String toString(RequiredType t) {
		return owner.parent.programSettings.bundle.getString(t
				.getString_id());
	}

}
