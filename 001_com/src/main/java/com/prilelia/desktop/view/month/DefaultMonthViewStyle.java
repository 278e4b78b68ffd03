/*
 * Supplies the month view's day-box look from the program settings, reading each value through
 * PropertyUtils on every call, so a changed setting shows on the next read. The two colour
 * properties come from the context's actions instead, and several answers are fixed values.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextStyleOptions;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/**
 * The look of the days of the month view, from the month view's settings.
 */
public class DefaultMonthViewStyle implements MonthViewStyleSource {

    /**
     * Its actions supply the live colour properties for today's label and a month's first day.
     */
    private final LayoutContext context;

    public DefaultMonthViewStyle(final LayoutContext context) {
        this.context = context;
    }

    /**
     * Hands out the actions' property itself rather than a copy of its value, so whatever binds to
     * it follows later colour changes.
     */
    @Override
    public SimpleObjectProperty<Color> getBackgroundColor() {
        return context.actions.monthTodayColorProperty();
    }

    @Override
    public SimpleObjectProperty<Color> getBorderColor() {
        return context.actions.monthDateColorProperty();
    }

    /**
     * The colour comes back as an int; -1 is what is returned when "monthcoltext" is unset.
     */
    @Override
    public int getTextColor() {
        return PropertyUtils.getColorProperty("monthcoltext", -1);
    }

    @Override
    public int getHours() {
        // Read through the per-week property lookup with null as its first argument, defaulting to
        // 0.
        return PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0);
    }

    @Override
    public Font getFont2() {
        return PropertyUtils.getFontProperty("monthfont", "13:0");
    }

    @Override
    public boolean isAllDayBackground() {
        return PropertyUtils.getBooleanPropertyOrDefault("monthbackgroundalldayeventsswitch", true);
    }

    @Override
    public boolean isTimedBackground() {
        return PropertyUtils.getBooleanPropertyOrDefault("monthbackgroundtimedeventsswitch", false);
    }

    @Override
    public boolean isOutlined() {
        // The month view has no divider lines between its events.
        return false;
    }

    @Override
    public boolean isWrapLines(final boolean allDay) {
        // Wrapping needs the master switch "monthwraplines"; only when it is on do the per-kind
        // switches count.
        if (!PropertyUtils.getBooleanPropertyOrDefault("monthwraplines", false)) {
            return false;
        }
        // Each kind defaults to true: with the master on and "monthwraptimed" unset, timed events
        // wrap; with the master off, neither kind wraps whatever these say.
        return allDay ? PropertyUtils.getBooleanPropertyOrDefault("monthwrapallday", true)
                : PropertyUtils.getBooleanPropertyOrDefault("monthwraptimed", true);
    }

    @Override
    public boolean isShowNothing() {
        return false;
    }

    @Override
    public boolean useCalendarColorsForText(final Boolean isAllDayOrRotate) {
        // Defers to MonthViewSubView's static rule for the same question.
        return MonthViewSubView.isUseCalendarColorsForText(isAllDayOrRotate);
    }

    @Override
    public boolean isShowNothingElse() {
        // Answers the "monthalldaybelowtimed" switch, default false.
        return PropertyUtils.getBooleanPropertyOrDefault("monthalldaybelowtimed", false);
    }

    @Override
    public DescriptionStyle getFormat() {
        return DescriptionStyle.getCollapsedLines();
    }

    @Override
    public TextStyleOptions getIconProvider() {
        // A new options object on each call, built only from whether the location is appended.
        return new TextStyleOptions(PropertyUtils.getBooleanPropertyOrDefault("monthappendlocation", false));
    }

    @Override
    public Paint getPaint() {
        // The grey of the divider lines of the week boxes, which share the day views with the month.
        return DialogUtils.toColor(-12303292);
    }

    @Override
    public boolean isDirty() {
        return false;
    }
}
