/*
 * Customises the agenda built by DefaultAgendaViewFactory. It pads and bolds each day's header
 * row. It builds a WideTextEventView for each event, using the agenda title font and the
 * controller's shared calendar data and actions. It labels each day header with the weekday name,
 * or with a localised "today" or "tomorrow" string.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.agenda.DayHeader;
import com.prilelia.desktop.view.agenda.DefaultAgendaViewFactory;
import com.prilelia.desktop.view.agenda.WideTextEventView;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.text.Font;

class AgendaViewFactory extends DefaultAgendaViewFactory {

    private Controller controller;

    AgendaViewFactory(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void configureDay(AgendaViewsSubViewSingleDay day) {
        day.hBoxHeader.setPadding(new Insets(15, 0, 0, 5));
        day.dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15");
    }

    @Override
    public TextItemView createEventView(SimpleEvent event, Date day, Date dayTextColor,
            DescriptionStyle descriptionStyle) {
        // The font is read from the agendafonttitle property, and "14:0" is the value used when
        // the property is unset.
        Font f = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        TextItemView ei = new WideTextEventView(event, controller.calendarData, controller.calendarActionsManager, true, false, day, dayTextColor, true,
                f, controller.getAppContext().resourceBundle, false, true, true, true, false, controller.getAppContext());
        return ei;
    }

    @Override
    public DayHeader createDayHeader(Date date, CalendarDataManager calendarData) {
        String day = calendarData.createDateFormat("EEEE", new ConvertTranslations()).format(date);
        // Today is checked before tomorrow, and any other date keeps the full weekday name from
        // the EEEE pattern.
        if (calendarData.isToday(date)) {
            day = controller.resourceBundle.getString("today");
        } else {
            if (calendarData.isTomorrow(date)) {
                day = controller.resourceBundle.getString("tomorrow");
            }
        }
        // The second header part is the same date in the short date format, upper-cased like the
        // day name.
        String dayNum = calendarData.getShortDateFormat().format(date).toUpperCase();
        return new DayHeader(day.toUpperCase(), dayNum);
    }
}
