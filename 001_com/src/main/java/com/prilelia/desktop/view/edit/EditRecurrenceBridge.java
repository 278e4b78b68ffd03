/*
 * Connects the recurrence control to the event held by the edit view. It reads and writes that
 * event's parsed recurrence and, on save, copies the recurrence's start, end and all-day state
 * back onto the event.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.ParsedRecurrence;

import java.util.Date;

final class EditRecurrenceBridge implements RecurrenceControl
{
	private EditView	editView;

	EditRecurrenceBridge(EditView editView)
	{
		this.editView = editView;
	}

	@Override
	public final ParsedRecurrence getRecurrence()
	{
		return this.editView.event.get_parsedRecurrence();
	}

	@Override
	public final void setRecurrence(ParsedRecurrence recurrence)
	{
		this.editView.event.set_parsedRecurrence(recurrence);
	}

	@Override
	public final Date getUntilDate()
	{
		return this.editView.getStartDate();
	}

	@Override
	public final void reset()
	{
		// The preview is refreshed only while the edit view's recurrenceUpdating flag is set;
		// otherwise reset does nothing.
		if (this.editView.recurrenceUpdating)
		{
			this.editView.updatePreview();
		}
	}

	@Override
	public final boolean isUnlimited()
	{
		return true;
	}

	@Override
	public final boolean isValid()
	{
		return false;
	}

	@Override
	public final void refresh()
	{
	}

	@Override
	public final void save()
	{
		this.editView.event.setStartTime(getRecurrence().getStartDateTime());
		this.editView.event.setEndTime(getRecurrence().getEndDateTime());
		// All-day is the inverse of whether the start carries a time, so a date-only start gives
		// allday true.
		this.editView.event.setAllday(!getRecurrence().isStartHasTime());
	}
}
