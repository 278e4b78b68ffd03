/*
 * Shows a DatePicker whose popup opens and takes focus once the scene is up, and passes the chosen
 * date to a DatePickListener on OK. Value changes also go to a DatePickerChangeListener bound to
 * this controller. setDatePickedListener must be called before OK is pressed.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;

public class DatePickerController implements Initializable {

    private CalendarDataManager calendarData;

    public DatePicker datePicker;
    DatePickListener listener;

    public void onOK(ActionEvent actionEvent) {
        listener.datePicked(datePicker.getValue());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Deferred so the picker is already part of a shown scene when its popup opens.
        Platform.runLater(() -> {
            datePicker.show();
            datePicker.requestFocus();
        });

        datePicker.valueProperty().addListener(new DatePickerChangeListener(this));
    }

    public void setCalendarData(CalendarDataManager calendarData) {
        this.calendarData = calendarData;
    }

    public void setDatePickedListener(DatePickListener listener) {
        this.listener = listener;
    }
}
