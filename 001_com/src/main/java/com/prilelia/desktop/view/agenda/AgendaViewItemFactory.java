/*
 * Abstracts how agenda items are built: implementations style each day block and produce the nodes
 * for events, tasks, day headers, the current-time row and sunrise or sunset rows.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.scene.Node;

public interface AgendaViewItemFactory {

    void configureDay(AgendaViewsSubViewSingleDay day);

    TextItemView createEventView(SimpleEvent event, Date beginDate, Date endDate, DescriptionStyle style);

    Node createTaskView(GTasksTask task, LayoutContext layoutContext, boolean wrap, int cutoff);

    DayHeader createDayHeader(Date date, CalendarDataManager dataManager);

    Node createCurrentTimeRow(CalendarDataManager calendarData);

    /**
     * The type argument selects whether the row marks sunrise or sunset for the given date.
     */
    Node createSunriseSunsetRow(CalendarDataManager calendarData, Date date, SunriseSunsetRow.Type type);
}
