/*
 * Opens a date picker showing the day of the current start date in the calendar's time zone.
 * Picking a day sets startDate to that day's midnight in the same zone, passed through adjustDate,
 * then closes the window and emits the value.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.Date;
import java.util.ResourceBundle;

import io.reactivex.subjects.PublishSubject;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The "jump to date" window: the day the user picks becomes the start date of the calendar views.
 */
public final class JumpToDialog {

    /** Emits the new start date each time the user has picked a day. */
    public final PublishSubject<Date> dateChosen = PublishSubject.create();

    private final CalendarDataManager calendarData;
    private final ResourceBundle bundle;
    private final ObjectProperty<Date> startDate;
    /**
     * The window of the latest show call; the picker's action reads it when it fires.
     */
    private Stage stage;

    public JumpToDialog(CalendarDataManager calendarData, ResourceBundle bundle, ObjectProperty<Date> startDate) {
        this.calendarData = calendarData;
        this.bundle = bundle;
        this.startDate = startDate;
    }

    public void show(Window owner) {
        // A second show hides the earlier window, so only one picker is open.
        if (stage != null) {
            stage.hide();
        }
        // With a start at 23:30 UTC and a calendar zone of UTC+2, the picker opens on the
        // following day.
        DatePicker picker = new DatePicker(startDate.get().toInstant().atZone(calendarData.getTimeZone().toZoneId()).toLocalDate());
        picker.setOnAction(event -> {
            // A cleared picker gives null and changes nothing.
            if (picker.getValue() != null) {
                startDate.set(calendarData.adjustDate(
                        Date.from(picker.getValue().atStartOfDay(calendarData.getTimeZone().toZoneId()).toInstant())));
                stage.hide();
                // startDate is set before emitting, so subscribers that read it see the new day.
                dateChosen.onNext(startDate.get());
            }
        });
        stage = DialogUtils.showNodeDialog(bundle.getString("jumptodate"), picker, false, owner);
    }
}
