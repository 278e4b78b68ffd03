/*
 * Contract for a calendar view wired with a data manager, an actions manager and the start-date
 * and selected-day properties themselves, so it can follow their changes; it can reload its data
 * under task filters.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.Date;

import javafx.beans.property.ObjectProperty;

public interface CalendarDisplay {

    void setCalendarData(CalendarDataManager calendarData);
    void setStartDate(ObjectProperty<Date> startDate);
    void setSelectedDayProperty(ObjectProperty<Date> selectedDay);
    void setCalendarActionsManager(CalendarActionsManager actionsManager);
    void reloadData(TaskFilter... filters);
}
