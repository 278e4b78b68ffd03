/*
 * Button action that opens a date picker dialog over the button's window. It builds the
 * DatePickerDialog only on the first click and reuses it afterwards. The constructor arguments are
 * kept only for that deferred construction.
 */
package com.prilelia.desktop.controller;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import com.prilelia.desktop.foundation.NotifyingObjectProperty;
import com.prilelia.desktop.persistency.CalendarDataManager;

final class DialogOpenHandler implements EventHandler<ActionEvent> {

    private DatePickerDialog dialog;
    private CalendarDataManager calendarData;
    private ResourceBundle resources;
    private NotifyingObjectProperty settings;
    private Button button;

    DialogOpenHandler(CalendarDataManager calendarData, ResourceBundle resources, NotifyingObjectProperty settings, Button button) {
        this.calendarData = calendarData;
        this.resources = resources;
        this.settings = settings;
        this.button = button;
    }

    @Override
    public final void handle(ActionEvent event) {
        if (dialog == null) {
            dialog = new DatePickerDialog(calendarData, resources, settings);
        }
        // The window is looked up on every click, so the dialog follows the button if it is moved
        // to another window.
        dialog.showDatePicker(button.getScene().getWindow());
    }
}
