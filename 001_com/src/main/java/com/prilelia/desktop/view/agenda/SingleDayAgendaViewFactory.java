/*
 * Builds agenda items for a single-day agenda: the per-day header row is removed, and each event's
 * view class is chosen by the agendastyle preference. Current-time and sunrise or sunset rows come
 * from the base factory but get a right margin of 5 inside the VBox that holds them.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

final class SingleDayAgendaViewFactory extends DefaultAgendaViewFactory {

    private AgendaView view;
    private LayoutContext layoutContext;

    SingleDayAgendaViewFactory(AgendaView view, LayoutContext layoutContext) {
        this.view = view;
        this.layoutContext = layoutContext;
    }

    @Override
    public void configureDay(AgendaViewsSubViewSingleDay day) {
        // With only one day shown, the date header row is dropped, and a minimum height of 80
        // keeps the day area at least that tall even when it has no items.
        day.vBox.getChildren().remove(day.hBoxHeader);
        day.setMinHeight(80);
    }

    @Override
    public TextItemView createEventView(SimpleEvent event, Date beginDate, Date endDate, DescriptionStyle style) {
        Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        // Style 3 is the default. Values 1 to 4 pick a specific view, and any other value falls
        // through to a WideTextEventView with the all-day bar, location and description options.
        Integer agendaStyle = PropertyUtils.getIntegerProperty("agendastyle", 3);
        // These locals are fixed values shared by the branches below; loc and comment only serve
        // as the defaults passed to the agendalocation and agendadescription lookups.
        boolean showAllDayBar = true;
        boolean showTimedBar = false;
        boolean showTimeAndIcon = true;
        boolean loc = true;
        boolean comment = false;
        boolean pad = true;
        boolean showEndTime = PropertyUtils.getBooleanPropertyOrDefault("agendaendtime", PropertyUtils.defaultShowEndTime());
        boolean showStatusIcons = PropertyUtils.getBooleanPropertyOrDefault("agendastatusicons", true);
        switch (agendaStyle) {
            case 1:
                return new WideTextTimeRightEventView(event, view.calendarData, view.calendarActionsManager, showAllDayBar, showTimedBar, beginDate, endDate, false, font, this.layoutContext.bundle, showEndTime, showStatusIcons, layoutContext);
            case 2:
                // Style 2 is the same wide layout as the fallback, but without the all-day bar.
                return new WideTextEventView(event, view.calendarData, view.calendarActionsManager, false, showTimedBar, beginDate, endDate, false, font, this.layoutContext.bundle, showEndTime, showStatusIcons, pad, PropertyUtils.getBooleanPropertyOrDefault("agendalocation", loc), PropertyUtils.getBooleanPropertyOrDefault("agendadescription", comment), layoutContext);
            case 3:
                return new AgendaViewTextEventView(event, view.calendarData, view.calendarActionsManager, beginDate, endDate, showTimeAndIcon, font, this.layoutContext.bundle, showEndTime, showStatusIcons, layoutContext);
            case 4:
                return new AgendaViewTextEventViewWhite(event, view.calendarData, view.calendarActionsManager, beginDate, endDate, true, font, this.layoutContext.bundle, showEndTime, showStatusIcons, layoutContext);
        }
        return new WideTextEventView(event, view.calendarData, view.calendarActionsManager, showAllDayBar, showTimedBar, beginDate, endDate, false, font, this.layoutContext.bundle, showEndTime, showStatusIcons, pad, PropertyUtils.getBooleanPropertyOrDefault("agendalocation", loc), PropertyUtils.getBooleanPropertyOrDefault("agendadescription", comment), layoutContext);
    }

    @Override
    public Node createCurrentTimeRow(CalendarDataManager calendarData) {
        Node row = super.createCurrentTimeRow(calendarData);
        // VBox.setMargin stores the margin on the node itself, so the right margin of 5 takes
        // effect once the caller adds the row to a VBox.
        VBox.setMargin(row, new Insets(0, 5, 0, 0));
        return row;
    }

    @Override
    public Node createSunriseSunsetRow(CalendarDataManager calendarData, Date date, SunriseSunsetRow.Type type) {
        Node row = super.createSunriseSunsetRow(calendarData, date, type);
        VBox.setMargin(row, new Insets(0, 5, 0, 0));
        return row;
    }
}
