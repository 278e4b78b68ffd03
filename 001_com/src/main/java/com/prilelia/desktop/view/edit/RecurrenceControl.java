/*
 * Contract for a control that edits a parsed recurrence: load, read back, validate, reset, refresh
 * and save its state.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.ParsedRecurrence;

import java.util.Date;

public interface RecurrenceControl {

	ParsedRecurrence getRecurrence();

	void setRecurrence(ParsedRecurrence parsedRecurrence);

	Date getUntilDate();

	void reset();

	boolean isUnlimited();

	boolean isValid();

	void refresh();

	void save();
}
