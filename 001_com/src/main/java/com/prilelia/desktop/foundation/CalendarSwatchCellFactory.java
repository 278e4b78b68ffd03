/*
 * Supplies cells to a JavaFX ListView of calendars; each call creates a new CalendarSwatchListCell
 * tied to this factory.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class CalendarSwatchCellFactory implements Callback<ListView<Calendar>, ListCell<Calendar>> {
	@Override
	public ListCell<Calendar> call(ListView<Calendar> listView) {
		return new CalendarSwatchListCell(this);
	}
}
