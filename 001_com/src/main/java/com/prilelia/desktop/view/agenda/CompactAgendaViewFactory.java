/*
 * Builds agenda items for the compact agenda: each day gets a padded bold header, and events
 * become WideTextEventView rows configured from compact-specific and shared agenda preferences.
 * Day headers read as an uppercase weekday, or "today"/"tomorrow", over an uppercase short date.
 * Task, current-time and sunrise/sunset rows come unchanged from DefaultAgendaViewFactory.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.text.Font;

final class CompactAgendaViewFactory extends DefaultAgendaViewFactory {

    CompactAgendaViewFactory(AgendaViewCompact view, CalendarDataManager calendarData, CalendarActionsManager actionsManager, ResourceBundle bundle, LayoutContext layoutContext) {
        this.view = view;
        this.calendarData = calendarData;
        this.actionsManager = actionsManager;
        this.bundle = bundle;
        this.layoutContext = layoutContext;
    }

    private AgendaViewCompact view;
    private CalendarDataManager calendarData;
    private CalendarActionsManager actionsManager;
    private ResourceBundle bundle;
    private LayoutContext layoutContext;

    @Override
    public void configureDay(AgendaViewsSubViewSingleDay day) {
        // The header gets 15 of top padding and 5 on the left, and the date label is bold at size
        // 15.
        day.hBoxHeader.setPadding(new Insets(15, 0, 0, 5));
        day.dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15");
    }

    @Override
    public TextItemView createEventView(SimpleEvent event, Date beginDate, Date endDate, DescriptionStyle style) {
        // Preferences are read on every call, so a changed setting applies to the next event built
        // without recreating the factory.
        Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        // The bar and end-time flags use compact-only keys, while status icons, location and
        // description share the agenda-wide keys; the style argument is not used here.
        return new WideTextEventView(
                event,
                calendarData,
                actionsManager,
                PropertyUtils.getBooleanPropertyOrDefault("agendacompactbgbarallday", true),
                PropertyUtils.getBooleanPropertyOrDefault("agendacompactbgbartimed", false),
                beginDate,
                endDate,
                true,
                font,
                bundle,
                PropertyUtils.getBooleanPropertyOrDefault("agendacompactshowendtime", false),
                PropertyUtils.getBooleanPropertyOrDefault("agendastatusicons", true),
                true,
                PropertyUtils.getBooleanPropertyOrDefault("agendalocation", true),
                PropertyUtils.getBooleanPropertyOrDefault("agendadescription", false),
                layoutContext
        );
    }

    @Override
    public DayHeader createDayHeader(Date date, CalendarDataManager calendarData2) {
        // Starts with the localized full weekday name, then overrides it with the bundle's today
        // or tomorrow string; a date that is neither keeps the weekday, e.g. a date two days ahead
        // shows its weekday name.
        String day = calendarData2.createDateFormat("EEEE", new ConvertTranslations()).format(date);
        if (calendarData2.isToday(date)) {
            day = bundle.getString("today");
        } else {
            if (calendarData2.isTomorrow(date)) {
                day = bundle.getString("tomorrow");
            }
        }
        String shortDate = calendarData2.getShortDateFormat().format(date);

        // Both parts are uppercased, so the header and the short date display in capitals.
        return new DayHeader(day.toUpperCase(), shortDate.toUpperCase());
    }
}
