/*
 * Tells the attendee selection control whether the control may be edited and whether each attendee
 * is required or optional, taking both from the edit view.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;

import javafx.beans.property.SimpleBooleanProperty;

final class AttendeeRequirementMapper implements AttendeeTypeResolver<Attendee>
{
	private EditView	editView;

	AttendeeRequirementMapper(EditView editView)
	{
		this.editView = editView;
	}

	@Override
	public final SimpleBooleanProperty enabledProperty()
	{
		// Returns the edit view's own property object, so the control follows later changes to it.
		return this.editView.exchangeEditable;
	}

	@Override
	public final RequiredType requiredTypeOf(Attendee item)
	{
		if (item.getRelationSubType() != null)
		{
			switch (item.getRelationSubType())
			{
				case REQUIRED:
					return RequiredType.REQUIRED;
				case OPTIONAL:
					return RequiredType.OPTIONAL;
			}
		}
		// A null sub-type, or any sub-type other than the two above, counts as required.
		return RequiredType.REQUIRED;
	}
}
