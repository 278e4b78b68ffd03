/*
 * Pairs a DateTimePicker with an editable time combo box so that both edit one LocalDateTime,
 * which the picker holds. Combo text is first parsed with the time format. If that fails, it is
 * read loosely as an hour with optional minutes and an am/pm marker. The parsed time replaces the
 * time part of the picker's value and keeps its date.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.view.edit.TimeOfDayPopupSkin;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

public class DateTimeHBox extends HBox {

	private final DateTimePicker dateTimePicker;
	private final ComboBox<String> timePicker;

	public DateTimeHBox(LocalDateTime dateValue) {
		super(5);
		dateTimePicker = new DateTimePicker();
		timePicker = new ComboBox<>();

		final DateTimeFormatter dateFormatter = DateUtils.getDateFormatShort();
		final DateTimeFormatter timeFormat = DateUtils.getTimeFormat();

		dateTimePicker.setDateTimeValue(dateValue);
		dateTimePicker.setFormatter(dateFormatter);
		// Keeps the current time when the user types only a date into the picker.
		dateTimePicker.setKeepTimeWhenParsingDate(true);
		getChildren().add(dateTimePicker);



		timePicker.setEditable(true);
		timePicker.setValue(timeFormat.format(dateValue));
		// The custom skin supplies the time-of-day popup for the combo box.
		timePicker.setSkin(new TimeOfDayPopupSkin(timePicker));
		timePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (timePicker.getValue() != null) {
				String value = timePicker.getValue();
				// Pads a single-digit hour, so "9:30" becomes "09:30" before the strict parse.
				if (value.length()>1 && value.charAt(1) == ':') value = '0' + value;
				try {
					LocalTime parse = LocalTime.from(timeFormat.parse(value));
					if (parse != null) {
						LocalDateTime of = LocalDateTime.of(
								dateTimePicker.getDateTimeValue().toLocalDate(), parse);
						dateTimePicker.setDateTimeValue(of);
					}
				} catch (DateTimeParseException e) {
					// Fallback parse: any "p" marks PM, and hours below 12 gain 12, so "3:15pm"
					// gives 15:15, while "12pm" stays 12.
					value = value.toLowerCase();
					boolean isPM = value.contains("p");
					value = value.replaceAll("(am|pm|a|p)", "");
					if (value.contains(":")) {
						int indexColon = value.indexOf(":");
						int hour = Integer.parseInt(value.substring(0, indexColon));
						int minutes = Integer.parseInt(value.substring(indexColon + 1));
						dateTimePicker.setDateTimeValue(LocalDateTime.of(dateTimePicker.getDateTimeValue().toLocalDate(),
								LocalTime.of(hour + (isPM && hour < 12 ? 12 : 0), minutes) ));
					} else {
						// Without a colon the text is an hour alone, so "7p" gives 19:00.
						int hour = Integer.parseInt(value);
						dateTimePicker.setDateTimeValue(LocalDateTime.of(dateTimePicker.getDateTimeValue().toLocalDate(),
								LocalTime.of(hour + (isPM && hour < 12 ? 12 : 0), 0) ));
					}
					// Writes back the normalized text; that fires this listener again, where the
					// strict parse now succeeds and sets the same value.
					timePicker.setValue(timeFormat.format(dateTimePicker.getDateTimeValue()));

				}
			}
		});
		getChildren().add(timePicker);
	}

	public DateTimePicker getDateTimePicker() {
		return dateTimePicker;
	}

	public ComboBox<String> getTimePicker() {
		return timePicker;
	}

}
