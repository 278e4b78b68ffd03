/*
 * Paints the background of one day column. It draws optional shading outside work hours, dotted
 * lines at hour or minute intervals, an optional vertical separator, and a today style for the
 * bound start date. Its preferred height is the hour height times the span of its
 * DayViewHourRange, and it is recomputed whenever the hour height changes. Registered Redrawables
 * redraw it when settings change. It follows the start-date property through a weak change
 * listener and the data manager through CalendarDataListener. Call setStartDate and
 * setCalendarData before layout or data events, because those paths read both fields.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.IntPair;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import java.util.Date;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public class DayViewTimedBackground extends Region implements CalendarDataListener, ChangeListener<Date> {

    /**
     * Start and end hour of the column, built over this node and the hour-height property.
     */
    private final DayViewHourRange hours;
    private final Redrawable backgroundListener;
    private final Redrawable layoutListener;
    private ObjectProperty<Date> startDate;
    /**
     * Weak wrapper around this node, kept so it can be removed from the previous date property
     * when a new one is set.
     */
    private WeakChangeListener<Date> startDateListener;
    private CalendarDataManager calendarData;
    /**
     * Pixels per hour, 60 by default.
     */
    private DoubleProperty hourHeightProperty = new SimpleDoubleProperty(60);

    /**
     * Last list given to setEvents.
     */
    private List<CalendarItem> events;

    public DayViewTimedBackground() {
        hours = new DayViewHourRange(this, hourHeightProperty);
        // Example: startHour 6, endHour 20 and a height of 60 give a preferred height of 840.
        hourHeightProperty().addListener((observable, oldValue, newValue) -> {
            setPrefHeight(hourHeightProperty.get() * (hours.endHour - hours.startHour));
            requestLayout();

        });

        setPrefHeight(hourHeightProperty.get() * (hours.endHour - hours.startHour));

        // background color
        backgroundListener = () -> changed(startDate, startDate.get(), startDate.get());
        PropertyUtils.registerRedrawableForKeys(backgroundListener, "colorbackgroundtoday", "colorbackgroundweekend", "colorbackgroundnormal");

        // Any work-time, line or separator setting change rebuilds every child through
        // layoutChildren.
        layoutListener = this::layoutChildren;
        PropertyUtils.registerRedrawableForKeys(layoutListener, "dayworktime", "dayworkstart", "dayworkend", "colorworkweekday", "colorworktoday", "dayverlin", "daysepwidth",
                "generalweekenddays", "daysepcolor", "minuteintervallines");
    }

    @Override
    protected void layoutChildren() {
        // Every pass discards all children and rebuilds them from the current settings.
        getChildren().clear();

        boolean dayWorktime = PropertyUtils.getBooleanPropertyOrDefault("dayworktime", false);
        if (dayWorktime) {
            final Color color;
            if (calendarData.isToday(startDate.get())) {
                color = DialogUtils.toColor(PropertyUtils.getColorProperty("colorworktoday", PropertyUtils.getBorderYellowColor()));
            } else {
                color = DialogUtils.toColor(PropertyUtils.getColorProperty("colorworkweekday", PropertyUtils.getBorderGreyColor()));
            }
            IntPair dayworkstart = PropertyUtils.getTimeOfDayProperty("dayworkstart", "08:00");
            // Hours plus minutes as a fraction. Example: 08:00 with startHour 6 and 60 px per hour
            // shades from 0 down to y 120; 18:00 shades from y 720 to the bottom.
            final float startWorking = dayworkstart.x + dayworkstart.y / 60.f;
            int startWorkingY = (int) ((startWorking - hours.startHour) * hourHeightProperty.get());
            Rectangle rectangle = new Rectangle(getWidth(), startWorkingY);
            rectangle.setFill(color);
            getChildren().add(rectangle);

            IntPair dayworkfinish = PropertyUtils.getTimeOfDayProperty("dayworkend", "18:00");
            final float endWorking = dayworkfinish.x + dayworkfinish.y / 60.f;
            int endWorkingY = (int) ((endWorking - hours.startHour) * hourHeightProperty.get());

            Rectangle rectangle1 = new Rectangle(getWidth(), getHeight() - endWorkingY);
            rectangle1.setY(endWorkingY);
            rectangle1.setFill(color);
            getChildren().add(rectangle1);
        }

        // The setting (default 2) is shifted by 2, so stored values −2 to 2 select 5, 10, 15, 30
        // or 60 minutes; any index outside 0–4 falls back to 5.
        int minuteIntervalIdx = PropertyUtils.getIntegerProperty("minuteintervallines", 2) + 2;
        int minuteIntervalId;
        switch (minuteIntervalIdx) {
            case 0:
                minuteIntervalId = 5;
                break;

            case 1:
                minuteIntervalId = 10;
                break;
            case 2:
                minuteIntervalId = 15;
                break;
            case 3:
                minuteIntervalId = 30;
                break;
            case 4:
                minuteIntervalId = 60;
                break;
            default:
                minuteIntervalId = 5;
                break;
        }


        // Covers the hours strictly inside the range. Example: a 15-minute interval at 60 px per
        // hour draws lines at offsets 0, 15, 30 and 45 below each hour.
        for (int itemIdx = hours.startHour + 1; itemIdx < hours.endHour; itemIdx++) {
            int minute = 0;
            do {
                int y = (int) ((itemIdx - hours.startHour) * hourHeightProperty.get() + hourHeightProperty.get() / 60 * minute);
                // The half-pixel offset puts the 1-pixel stroke on a pixel center; the line stops
                // 2 pixels short of the right edge.
                Line hourLine = new Line(0, y + 0.5f, this.getWidth() - 2, y + 0.5f);
                hourLine.setStroke(Color.gray(0.666));
                hourLine.setStrokeWidth(1);
                hourLine.getStrokeDashArray().add(2.d);
                hourLine.getStyleClass().add("dayviewdottedhourline");
                this.getChildren().add(hourLine);
                minute += minuteIntervalId;
            } while (minute < 60);
        }


        final boolean verLin = PropertyUtils.getBooleanPropertyOrDefault("dayverlin", false);
        if (verLin) {
            final int daySeparatorSize = PropertyUtils.getIntegerProperty("daysepwidth", 1);
            // Sits at the right edge, inset by half the stroke rounded up. Example: width 3 gives
            // an inset of 2.
            final Line verticalLine = new Line(getWidth() - Math.ceil(daySeparatorSize / 2.d), 0, getWidth() - Math
                    .ceil(daySeparatorSize / 2.d), getHeight() - 1);
            verticalLine.setStroke(Color.gray(0.666));
            verticalLine.setStrokeWidth(daySeparatorSize);
            final int daysepcolorInt = PropertyUtils.getIntegerProperty("daysepcolor", 0);

            // daysepcolor 0 keeps the gray stroke and adds a CSS class; any other value uses the
            // stored color.
            if (daysepcolorInt == 0) {
                // default
                verticalLine.setStroke(Color.gray(0.666));
                verticalLine.getStyleClass().add("dayviewverticalseparatorline");
            } else {
                verticalLine.setStroke(DialogUtils.toColor(PropertyUtils.getColorProperty("daysepcolor", 0)));
            }


            getChildren().add(verticalLine);
        }

        // Reapplies the today style after rebuilding the children.
        changed(startDate, startDate.get(), startDate.get());
    }

    /**
     * Detaches the weak listener from the old property, applies the today style at once, then
     * listens to the new property. A null property fails at its first get.
     */
    public void setStartDate(ObjectProperty<Date> startDate) {
        if (this.startDate != null) {
            // remove the listener from the previous property
            this.startDate.removeListener(startDateListener);
        }

        this.startDate = startDate;
        changed(startDate, startDate.get(), startDate.get());
        startDateListener = new WeakChangeListener<>(this);
        startDate.addListener(startDateListener);
    }

    public void setCalendarData(CalendarDataManager calendarData) {
        this.calendarData = calendarData;
        // A null manager is stored without registering a listener.
        if (calendarData != null) {
            calendarData.addListener(this);
        }
    }

    @Override
    public void changed(ObservableValue<? extends Date> observable, Date oldValue, Date newValue) {
        refreshForDate(newValue);
    }

    private void refreshForDate(Date newValue) {
        DialogUtils.setTodayStyle(calendarData.isToday(newValue), this);
    }

    public double getHourHeight() {
        return hourHeightProperty.get();
    }

    public DoubleProperty hourHeightProperty() {
        return hourHeightProperty;
    }

    public void setHourHeight(double hourHeight) {
        this.hourHeightProperty.set(hourHeight);
    }

    @Override
    public void calendarDataChanged() {
        // Both data callbacks re-evaluate the today style for the current start date.
        refreshForDate(startDate.get());
    }

    @Override
    public void calendarDataFilterChanged() {
        refreshForDate(startDate.get());
    }

    public void setEvents(List<CalendarItem> events) {
        this.events = events;
        // Stores the list and passes it, with the current start date and this node, to
        // DialogUtils.updateDayEvents.
        DialogUtils.updateDayEvents(calendarData, startDate.get(), events, this);
    }
}
