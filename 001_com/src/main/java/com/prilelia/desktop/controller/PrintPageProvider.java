/*
 * Builds one printable page of day boxes per getRegion call, advancing a shared Calendar so
 * successive calls give successive pages until the controller's end date, then null. Each day box
 * is a date label above a single-day month view filled with that date's events. By default a page
 * covers one week in rows of two cells, with Saturday and Sunday sharing a cell. With
 * singleDayFirst, a page is one full-width day followed by three rows of two days.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.RegionSupplier;
import com.prilelia.desktop.foundation.ResultSupplier;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.month.DefaultMonthViewStyle;
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

final class PrintPageProvider implements RegionSupplier {
    /**
     * Mutated in place by getRegion and read by buildDayBox, so between calls it holds the first
     * day of the next page.
     */
    private Calendar date;
    private boolean singleDayFirst;
    private PrintController controller;

    PrintPageProvider(PrintController controller, Calendar date, boolean singleDayFirst) {
        this.controller = controller;
        this.date = date;
        this.singleDayFirst = singleDayFirst;
    }

    @Override
    public final Region getRegion() {
        // Returning null signals that no pages remain.
        if (!date.getTime().before(controller.endDate.get())) {
            return null;
        }
        VBox rootCell = new VBox();
        boolean weekFull = false;
        int loopIterations = 0;
        if (singleDayFirst) {
            StackPane hbox = new StackPane();
            hbox.setMaxWidth(Double.MAX_VALUE);
            hbox.getChildren().add(buildDayBox());
            hbox.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
            rootCell.getChildren().add(hbox);
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The end date and the week boundary are checked only between rows, so each row always
        // holds two cells. For example, with weeks starting Monday and a Monday start, the rows
        // are Mon|Tue, Wed|Thu and Fri|Sat+Sun. Stepping past Sunday lands on Monday and ends the
        // page.
        while (date.getTime().before(controller.endDate.get()) && !weekFull) {
            EqualSizesLayout hbox = new EqualSizesLayout(Orientation.HORIZONTAL);
            for (int i = 0; i < 2; i++) {
                VBox subbox = buildDayBox();
                // Saturday gets Sunday stacked in the same cell. The week-start test runs after
                // each step because either step can cross into the next week.
                if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !singleDayFirst) {
                    date.add(Calendar.DAY_OF_MONTH, 1);
                    if (date.get(Calendar.DAY_OF_WEEK) == controller.calendarContext.getFirstDayOfWeekSetting()) {
                        weekFull = true;
                    }
                    subbox.getChildren().add(buildDayBox());
                }
                hbox.getChildren().add(subbox);
                date.add(Calendar.DAY_OF_MONTH, 1);
                if (date.get(Calendar.DAY_OF_WEEK) == controller.calendarContext.getFirstDayOfWeekSetting() && !singleDayFirst) {
                    weekFull = true;
                }
            }
            hbox.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
            rootCell.getChildren().add(hbox);
            loopIterations++;
            // singleDayFirst pages ignore week starts and stop after three rows, which gives seven
            // days including the first full-width day.
            if (singleDayFirst && loopIterations == 3) {
                weekFull = true;
            }
        }
        return rootCell;
    }

    @NotNull
    private VBox buildDayBox() {
        MonthViewsSubViewSingleDay view = new MonthViewsSubViewSingleDay(
                controller.programSettings, null, null,
                new DefaultMonthViewStyle(controller.getProgramSettings()), false, null);
        List<CalendarItem> events = controller.getEventsForDate(this.date.getTime(), false, false, false);
        // thisDate is the same mutable Calendar, not a copy. setEvents reads it inside
        // DialogUtils.runAndWait, and the dummy 0 result is discarded.
        Calendar thisDate = this.date;
        DialogUtils.runAndWait((ResultSupplier<Integer>) () -> {
            view.setEvents(thisDate.getTime(), events, Collections.emptySet(), null, false);
            return 0;
        });
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        // Uses the calendar context's time zone rather than the JVM default, the same context that
        // getFirstDayOfWeekSetting comes from.
        df.setTimeZone(controller.calendarContext.getTimeZone());
        Label dateLabel = new Label(df.format(this.date.getTime()));
        dateLabel.setPadding(new Insets(0, 4, 0, 4));
        dateLabel.setFont(Font.font(24));
        return new VBox(dateLabel, view);
    }
}
