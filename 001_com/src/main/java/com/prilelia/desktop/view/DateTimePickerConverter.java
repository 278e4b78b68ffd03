/*
 * StringConverter for a DateTimePicker whose fromString also writes the parsed value into the
 * picker, so parsing has side effects. It tries four readings in order: the picker's formatter as
 * a full date-time, the same formatter as a date only, an ISO time on the current date, and an ISO
 * date that keeps the current hour and minute. toString ignores its argument and formats the
 * picker's LocalDateTime.
 */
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
				// Setting only the date lets the picker's value listener keep the existing time.
				picker.setValue(LocalDate.from(picker.formatter.parse(content)));
			}
		} catch (DateTimeParseException e) {
			LocalDateTime current = picker.dateTimeValue.get();
			try {
				// Without a current value, today's date is used.
				LocalDate date = current != null ? current.toLocalDate() : LocalDate.now();
				picker.dateTimeValue.set(LocalDateTime.of(date, LocalTime.parse(content)));
			} catch (DateTimeParseException e1) {
				// Without a current value, midnight is used; seconds of the current time are
				// dropped.
				LocalTime lt = current != null ? current.toLocalTime() : LocalTime.MIDNIGHT;
				picker.dateTimeValue.set(LocalDate.parse(content).atTime(lt.getHour(), lt.getMinute()));
			}
		}
		return picker.dateTimeValue.get().toLocalDate();
	}

	@Override
	public final String toString(LocalDate date) {
		// The argument is ignored; the text always shows the picker's full date-time, and an empty
		// string when it is null.
		LocalDateTime dateTimeValue = picker.getDateTimeValue();
		if (dateTimeValue != null) {
			return dateTimeValue.format(picker.formatter);
		} else {
			return "";
		}
	}
}
