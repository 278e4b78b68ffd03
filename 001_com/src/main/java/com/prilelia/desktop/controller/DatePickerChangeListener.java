/*
 * Forwards each non-null date that a JavaFX date value changes to into the date-pick listener held
 * by the given controller.
 */
package com.prilelia.desktop.controller;

import java.time.LocalDate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class DatePickerChangeListener implements ChangeListener<LocalDate> {
	private DatePickerController controller;

	DatePickerChangeListener(final DatePickerController controller) {
		this.controller = controller;
	}

	@Override
	public final void changed(final ObservableValue<? extends LocalDate> observable, final LocalDate oldValue, final LocalDate newValue) {
		final LocalDate newDate = (LocalDate) newValue;
		// A cleared value arrives as null and is dropped, so the listener only receives real
		// dates.
		if (newDate != null) {
			this.controller.listener.datePicked(newDate);
		}
	}
}
