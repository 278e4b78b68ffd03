/*
 * Opens a date picker window loaded from FXML with the given resource bundle. When a date is
 * chosen, the window is hidden and the date is written into the supplied property as the start of
 * that day in the calendar's time zone. Refresher listeners are notified after that. Calling this
 * again while the window is showing brings it to the front instead of building a second one.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ChangeNotifier2;
import com.prilelia.desktop.foundation.WindowUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class DatePickerDialog {
	
	private CalendarDataManager calendarData;
	private ResourceBundle resources;
	public ChangeNotifier2 refresher = new ChangeNotifier2();
	private Stage stage;
	private ObjectProperty<Date> dateProperty;

	public DatePickerDialog(final CalendarDataManager calendarData, final ResourceBundle resources,
							final ObjectProperty<Date> dateProperty) {
		this.calendarData = calendarData;
		this.resources = resources;
		this.dateProperty = dateProperty;
	}

	public final void showDatePicker(final Window dialogWindow) {
		// The old stage is reused only while it is visible; once a pick has hidden it, the next
		// call loads a new one.
		if (stage != null && stage.isShowing()) {
			stage.toFront();
		} else {
			try {
				final FXMLLoader loader = new FXMLLoader(
						this.getClass().getResource("datepicker.fxml"), resources);
				final Region datePickerDialog = (Region) loader.load();
				final DatePickerController controller = loader.getController();
				controller.setCalendarData(this.calendarData);

				stage = new Stage();
				stage.setTitle(resources.getString("datepicker"));
				stage.setScene(new Scene(datePickerDialog, datePickerDialog.getPrefWidth(), datePickerDialog.getPrefHeight()));
				controller.setDatePickedListener(d -> {
					stage.hide();
					// Midnight is taken in the calendar's own zone, not the system default, so the
					// stored Date instant falls on that calendar's day.
					dateProperty.setValue(Date.from(d.atStartOfDay(calendarData.getTimeZone().toZoneId()).toInstant()));
					refresher.notifyListeners();
				});
				WindowUtils.attachToWindow(dialogWindow, stage);
				stage.show();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
}
