/*
 * Column of hour labels for the day view, where dragging vertically changes the hour height. A
 * press records the pointer position relative to the viewport and notifies the DragCallback
 * listeners. Drag and release events go through applyDrag, which changes hourHeight by the pointer
 * delta, updates the preferred height and recomputes scrollPaneVvalue. changeHourHeightOnRelease
 * decides whether the height changes during the drag or only on release. Labels are rebuilt in
 * layoutChildren only when hour height, hour range or width change; setting lastHourHeight to 0
 * forces a rebuild. A double-click reports a minute offset to a TimeClickListener.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

/**
 * Timeline showing the hours in {@link DayView}.
 */
public class TimelineView extends Region {

    /**
     * Applies an external change of the dayhourheight setting.
     */
    private final Redrawable calendarListener;
    private DayViewHourRange hourRange;

    /**
     * Pixels per hour, initialized from dayhourheight (default 60).
     */
    private SimpleDoubleProperty hourHeight = new SimpleDoubleProperty(PropertyUtils.getIntegerProperty("dayhourheight", 60).intValue());

    //Parameter for resizing the labels by dragging.
    public double startY = Double.MIN_VALUE;
    /**
     * Double.MIN_VALUE means there is no previous drag position; release resets it to that.
     */
    public double prevY = Double.MIN_VALUE;
    /**
     * Scroll position of the surrounding pane; applyDrag clamps it to 0–1 when it writes it.
     */
    private DoubleProperty scrollPaneVvalue = new SimpleDoubleProperty(0);
    /**
     * Visible height of the surrounding pane, used for scroll math and the minimum hour height.
     */
    private DoubleProperty scrollPaneHeight = new SimpleDoubleProperty(1);

    //If true, the hour height is applied when the mouse is released instead of while dragging.
    private boolean changeHourHeightOnRelease;
    private TimeClickListener doubleClickListener;
    private Font font;
    private Redrawable timeFormatListener;
    public List<DragCallback> hourHeightChangeListenerList = new ArrayList<>();

    /**
     * Values from the last label rebuild; 0 here forces the next layout to rebuild.
     */
    private double lastHourHeight = 0;
    private int lastFirstHour;
    private int lastLastHour;
    private double lastWidth;

    public TimelineView() {
        hourRange = new DayViewHourRange(this, hourHeight);

        this.setCursor(Cursor.V_RESIZE);

        setOnMousePressed(event -> {
            fireHourHeightWillChange();
            // Both anchors are set to the pointer position relative to the viewport top, with the
            // scroll offset removed by computeY.
            prevY = startY = computeY(event.getY(), scrollPaneHeight.get(), scrollPaneVvalue.get());
        });

        setOnMouseDragged(event -> {
            // In immediate mode every drag event changes the height; otherwise only the pointer
            // position is tracked.
            applyDrag(event, !changeHourHeightOnRelease);
            event.consume();
        });

        setOnMouseReleased(event -> {
            // Applies values only in on-release mode; in immediate mode the drags already applied
            // them.
            applyDrag(event, changeHourHeightOnRelease);
            prevY = Double.MIN_VALUE;
            fireHourHeightHasChanged();
        });

        setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && doubleClickListener != null) {
                double pixelsPerHourAxis = hourHeight.get() * (hourRange.endHour - hourRange.startHour);

                //Y position should reference the height of the timeline itself. -> Use scrollPaneHeight and scrollPaneVvalue.
                double yInPixel = scrollPaneVvalue.get() * (pixelsPerHourAxis - scrollPaneHeightProperty().get()) + startY;
                // Minutes from the top of the axis at the press point. Example: vvalue 0, startY
                // 90 and 60 px per hour give 90.
                double min = yInPixel / hourHeight.get() * 60.0;
                doubleClickListener.clickedOnTime((int) min);
                event.consume();
            }
        });

        // relayout when the time format changes
        timeFormatListener = this::scheduleRelayout;
        // A time-format change forces the labels to be recreated.
        PropertyUtils.registerRedrawableForKeys(timeFormatListener, "maintenanceforcetimeformat");

        calendarListener = () -> {
            int newHourHeight;
            if ((newHourHeight = PropertyUtils.getIntegerProperty("dayhourheight", 60).intValue()) != hourHeight.intValue()) {
                hourHeight.set(newHourHeight);
                // No mouse event, so applyDrag only recomputes the preferred height and the scroll
                // value for the new height.
                applyDrag(null, true);
            }
        };

        PropertyUtils.registerRedrawableForKeys(calendarListener, "dayhourheight");
    }

    private void scheduleRelayout() {
        // force the labels to be recreated
        lastHourHeight = 0;
        requestLayout();
    }

    public void setDoubleClickListener(TimeClickListener tcl) {
        this.doubleClickListener = tcl;
    }

    private void applyDrag(MouseEvent event, boolean applyValues) {
        // Total axis height and the pressed minute both use the hour height from before this call.
        double pixelsPerHourAxis = hourHeight.get() * (hourRange.endHour - hourRange.startHour);

        //Y position should reference the height of the timeline itself. -> Use scrollPaneHeight and scrollPaneVvalue.
        double yInPixel = scrollPaneVvalue.get() * (pixelsPerHourAxis - scrollPaneHeightProperty().get()) + startY;
        double min = yInPixel / hourHeight.get() * 60.0;
        if (event != null) {
            double currentY = computeY(event.getY(), scrollPaneHeight.get(), scrollPaneVvalue.get());
            // The first event after a press, or any event after release, has no delta to apply.
            if (prevY != Double.MIN_VALUE) {
                double dY = currentY - prevY;
                //The hour height never gets smaller than needed to show all hours within the scroll pane height.
                double newHourHeight = Math.max(scrollPaneHeight.get() / (hourRange.endHour - hourRange.startHour), hourHeight
                        .get() + dY);

                System.out.println("New value: " + newHourHeight);
                if (applyValues) {
                    hourHeight.set(newHourHeight);
                }
            }
            // prevY moves only when values are applied, so in on-release mode the delta spans from
            // press to release.
            if (applyValues) {
                prevY = currentY;
            }
        }

        setPrefHeight(hourHeight.get() * (hourRange.endHour - hourRange.startHour));

        // Converts the pressed minute back to pixels at the current height, removes startY, and
        // divides by the scrollable range. If the axis is not taller than the viewport, the result
        // is 0.
        double oldValue = min / 60.0 * hourHeight.get() - startY;
        double newValue = (pixelsPerHourAxis - scrollPaneHeightProperty().get() > 0) ?
                oldValue / (pixelsPerHourAxis - scrollPaneHeightProperty().get()) : 0;
        System.out.println(
                "Vvalue: " + newValue + " hourheight: " + hourHeight.get() + " getHeight: " + pixelsPerHourAxis + "scrollheight: " +
                        scrollPaneHeightProperty().get());

        if (applyValues) {
            scrollPaneVvalue.set(Math.max(0, Math.min(1, newValue)));
        }

        requestLayout();
    }

    private double computeY(double y, double scrollPaneHeight, double scrollPaneVvalue) {
        // Removes the scroll offset. Example: height 1440, viewport 600, vvalue 0.5 gives offset
        // 420, so a local y of 500 becomes 80.
        return y - scrollPaneVvalue * (getHeight() - scrollPaneHeight);
    }

    @Override
    protected void layoutChildren() {
        // Skips the rebuild when nothing that affects label placement has changed.
        if (lastHourHeight == hourHeight.get() && lastFirstHour == hourRange.startHour && lastLastHour == hourRange.endHour
                && lastWidth == getWidth()) {
            return;
        }
        lastHourHeight = hourHeight.get();
        lastWidth = getWidth();
        lastFirstHour = hourRange.startHour;
        lastLastHour = hourRange.endHour;

        getChildren().clear();

        // 24-hour clocks show HH:mm; otherwise the hour and AM/PM marker.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(Utils.is24HourClock() ? "HH:mm" : "hh a");

        LocalTime lt = LocalTime.of(0, 0);

        // Each label is centered in a 40-pixel box around its hour line and right-aligned with 8
        // pixels of margin.
        for (int itemIdx = hourRange.startHour + 1; itemIdx < hourRange.endHour; itemIdx++) {
            int y = (int) ((itemIdx - hourRange.startHour) * hourHeight.get());
            lt = lt.withHour(itemIdx);

            Label label = new Label(lt.format(fmt));
            label.setTextFill(DialogUtils.toColor(PropertyUtils.getColorProperty("colortimelinefont", -5658199)));
            label.setFont(font != null ? font : Font.getDefault());

            getChildren().add(label);
            layoutInArea(label, 0, y - 20, getWidth() - 8, 40, 0, HPos.RIGHT, VPos.CENTER);
        }
    }

    public double getHourHeight() {
        return hourHeight.get();
    }

    public SimpleDoubleProperty hourHeightProperty() {
        return hourHeight;
    }

    public void setHourHeightProperty(SimpleDoubleProperty hourHeightProperty) {
        this.hourHeight = hourHeightProperty;
    }

    public void setHourHeight(double hourHeight) {
        this.hourHeight.set(hourHeight);
    }

    public double getScrollPaneVvalue() {
        return scrollPaneVvalue.get();
    }

    public DoubleProperty scrollPaneVvalueProperty() {
        return scrollPaneVvalue;
    }

    public void setScrollPaneVvalue(double scrollPaneVvalue) {
        this.scrollPaneVvalue.set(scrollPaneVvalue);
    }

    public double getScrollPaneHeight() {
        return scrollPaneHeight.get();
    }

    public DoubleProperty scrollPaneHeightProperty() {
        return scrollPaneHeight;
    }

    public void setScrollPaneHeight(double scrollPaneHeight) {
        this.scrollPaneHeight.set(scrollPaneHeight);
    }

    public void setChangeHourHeightOnRelease(boolean changeHourHeightOnRelease) {
        this.changeHourHeightOnRelease = changeHourHeightOnRelease;
    }

    public void setFont(javafx.scene.text.Font font) {
        this.font = font;
        // Preferred width scales with the font. Example: size 13 gives 54.
        setPrefWidth(font.getSize() * 4 + 2);
        // force the labels to be recreated with the new font
        lastHourHeight = 0;
        setNeedsLayout(true);
    }

    public void addHourHeightChangeListener(DragCallback listener) {
        hourHeightChangeListenerList.add(listener);
    }

    public void fireHourHeightWillChange() {
        for (DragCallback listener : hourHeightChangeListenerList) {
            listener.onDragStart();
        }
    }

    public void fireHourHeightHasChanged() {
        for (DragCallback listener : hourHeightChangeListenerList) {
            listener.onDragEnd();
        }
    }

    /**
     * Replaces the hour range used by drag, click and label calculations.
     */
    public void setStartHourEndHourListener(DayViewHourRange hourRange) {
        this.hourRange = hourRange;
    }
}
