/*
 * Shows a Calendar in a list cell as its display title beside a 10 by 10 rectangle filled with the
 * calendar's color.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;
import javafx.scene.shape.Rectangle;

final class CalendarSwatchListCell extends ListCell<Calendar> {
	private CalendarSwatchCellFactory factory;

	CalendarSwatchListCell(CalendarSwatchCellFactory cscellf) {
		super();
		this.factory = cscellf;
	}

	@Override
	protected void updateItem(Calendar item, boolean empty) {
		super.updateItem(item, empty);
		CalendarSwatchListCell th=this;
		Calendar ca=item;
		boolean b=((boolean) (empty));
		// When the cell is empty, only the text is reset; each non-empty update builds a new
		// Rectangle as the graphic.
		if (b) {
			th.setText("");
		} else {
			th.setText(ca.getDisplayTitle());
			th.setGraphic(new Rectangle(10.0D, 10.0D, DialogUtils.toColor(ca.getColorInt())));
		}

	}
}
