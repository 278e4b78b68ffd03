/*
 * Adapts the agenda view factory for the day the month view shows in its pop-up. The day's date
 * label and each event view take their fonts, text colour and status-icon switch from the month
 * settings. The layout context supplies the database, actions and resource bundle that every event
 * view needs.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.agenda.AgendaViewTextEventView;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.agenda.DefaultAgendaViewFactory;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

/**
 * Creates the views of the day the month view shows in its pop-up, in the month view's fonts and colours.
 */
final class MonthAgendaViewAdapter extends DefaultAgendaViewFactory {

    /**
     * Passed whole to each event view and also used for its database, actions and bundle.
     */
    private final LayoutContext layoutContext;

    MonthAgendaViewAdapter(final LayoutContext layoutContext) {
        this.layoutContext = layoutContext;
    }

    @Override
    public void configureDay(final AgendaViewsSubViewSingleDay day) {
        // Read on each call, falling back to "16:0" when "monthdatefont" is unset.
        day.dateLabel.setFont(PropertyUtils.getFontProperty("monthdatefont", "16:0"));
    }

    @Override
    public TextItemView createEventView(final SimpleEvent event, final Date beginDate, final Date endDate, final DescriptionStyle style) {
        // The font, text colour and status-icon switch are read afresh for each new view, so views
        // created later pick up changed settings; the literal true and false arguments are passed
        // through as they stand.
        return new AgendaViewTextEventView(event, layoutContext.database, layoutContext.actions, beginDate, endDate, true,
                PropertyUtils.getFontProperty("monthfont", "13:0"), layoutContext.bundle,
                DialogUtils.toColor(PropertyUtils.getColorProperty("monthcoltext", -1)), false,
                PropertyUtils.getBooleanPropertyOrDefault("monthstatusicons", true), style, layoutContext);
    }
}
