package com.prilelia.desktop.view;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

/**
 * A string converter for a date time picker
 */
final class DateTimePickerConverter extends StringConverter<LocalDate> {
	private DateTimePicker picker;

	DateTimePickerConverter(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final LocalDate fromString(String content) {
		return parseDateTime(content);
	}

	private LocalDate parseDateTime(String content) {
		if (content == null) {
			picker.dateTimeValue.set(null);
			return null;
		}
		try {
			try {
				picker.dateTimeValue.set(LocalDateTime.parse(content, picker.formatter));
			} catch (DateTimeException e) {
				picker.setValue(LocalDate.from(picker.formatter.parse(content)));
			}
		} catch (DateTimeParseException e) {
			try {
				picker.dateTimeValue.set(LocalDateTime.of(LocalDate.of(picker.dateTimeValue.get().getYear(), picker.dateTimeValue
						.get().getMonth(), picker.dateTimeValue.get().getDayOfMonth()), LocalTime.parse(content)));
			} catch (DateTimeParseException e1) {
				LocalTime lt = picker.dateTimeValue.get().toLocalTime();
				picker.dateTimeValue.set(LocalDate.parse(content).atTime(lt.getHour(), lt.getMinute()));
			}
		}
		return picker.dateTimeValue.get().toLocalDate();
	}

	@Override
	public final String toString(LocalDate date) {
		LocalDateTime dateTimeValue = picker.getDateTimeValue();
		if (dateTimeValue != null) {
			return dateTimeValue.format(picker.formatter);
		} else {
			return "";
		}
	}
}
