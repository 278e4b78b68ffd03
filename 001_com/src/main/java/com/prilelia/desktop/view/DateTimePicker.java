package com.prilelia.desktop.view;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;

/**
 * A control that combines a {@link DatePicker} with a 
 * user-defined date-time format, and a {@link LocalDateTime} binding variable.
 * 
 * There are two ways to acquire the value of this control. You can either use
 * the {@code valueProperty()} method, just like any {@code DatePicker} to get
 * a reference to its {@link LocalDate} value; or you can use the property 
 * {@code dateTimeValueProperty()} to access its {@link LocalDateTime} representation.
 * 
 * To change the format you can either use a {@link DateTimeFormatter} object or
 * a pattern {@link String}.
 */
public class DateTimePicker extends DatePicker {

	public static final String DefaultFormat = "yyyy-MM-dd HH:mm";

	/**
	 * The formatter used to show the value within the text field.
	 */
	DateTimeFormatter formatter;
	/**
	 * Starts at the current moment rather than null.
	 */
	ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<LocalDateTime>(LocalDateTime.now());
	private ObjectProperty<String> format = new DatePatternProperty(this);

	private boolean keepTimeWhenParsingDate;

	public DateTimePicker() {
		getStyleClass().add("datetime-picker");
		// Must run before anything formats. It reads formatter right after setting the pattern, so
		// setting the pattern must leave a formatter in place.
		setFormat(DefaultFormat);

		setConverter(new DateTimePickerConverter(this));

		// Picking a date keeps the current time of day. With no date-time yet, the time becomes
		// now. Clearing the date clears both.
		valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				dateTimeValue.set(null);
				return;
			}
			if (dateTimeValue.get() == null) {
				dateTimeValue.set(LocalDateTime.of(newValue, LocalTime.now()));
				return;
			}
			LocalTime time = dateTimeValue.get().toLocalTime();
			dateTimeValue.set(LocalDateTime.of(newValue, time));
		});

		// The two listeners feed each other. The loop stops because a change listener fires only
		// when the new value differs by equals.
		dateTimeValue.addListener((observable, oldValue, newValue) -> {
			
			setValue(newValue == null ? null : newValue.toLocalDate());
			// The editor is written directly so it shows the time as well, not just the date.
			getEditor().setText(newValue == null ? null : formatter.format(newValue));
		});

		getEditor().focusedProperty().addListener((o, oldValue, newValue) ->
		{
			if (!oldValue && newValue) {
				// Deferred so the selection is applied after the focus change has been processed.
				Platform.runLater(() -> getEditor().selectAll());
			}

		});



	}

	public LocalDateTime getDateTimeValue() {
		return dateTimeValue.get();
	}
	
	public void setDateTimeValue(LocalDateTime dateTimeValue) {
		this.dateTimeValue.set(dateTimeValue);
	}
	
	public ObjectProperty<LocalDateTime> dateTimeValueProperty() {
		return dateTimeValue;
	}
	
	// ---- format ----
	public String getFormat() {
		return format.get();
	}
	
	public ObjectProperty<String> formatProperty() {
		return format;
	}
	
	public void setFormat(String pattern) {
		this.format.set(pattern);
		getEditor().setText(formatter.format(dateTimeValue.get()));
	}

	public void setFormatter(DateTimeFormatter formatter) {
		this.formatter = formatter;
		getEditor().setText(this.formatter.format(dateTimeValue.get()));
	}

	public void setKeepTimeWhenParsingDate(boolean keepTimeWhenParsingDate) {
		this.keepTimeWhenParsingDate = keepTimeWhenParsingDate;
	}
	
}
