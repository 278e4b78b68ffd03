/*
 * Shows a Calendar in a list cell as its display title, with the text colored from the calendar's
 * color value.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;

final class CalendarListCell extends ListCell<Calendar> {
	private CalendarCellFactory factory;

	CalendarListCell(CalendarCellFactory cellFactory) {
		super();
		this.factory = cellFactory;
	}

	@Override
	protected void updateItem(Calendar item, boolean empty) {
		// The super call must run first so the cell records the new item and empty flag; an empty
		// cell only clears its text and keeps the earlier text fill.
		super.updateItem(item, empty);
		Calendar ca=item;
		boolean b=((boolean) (empty));
		CalendarListCell th=this;
		if (b) {
			th.setText("");
		} else {
			th.setText(ca.getDisplayTitle());
			th.setTextFill(DialogUtils.toColor(ca.getColorInt()));
		}

	}
}
