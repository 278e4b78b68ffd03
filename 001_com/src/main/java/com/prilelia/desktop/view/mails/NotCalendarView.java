/*
 * Base pane for views that must meet the CalendarView interface without showing a calendar. Every
 * setter, reload, navigation, new-event and leave method is an empty no-op, and getVisibleDays
 * returns an empty list, so subclasses override only what they need.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.CalendarView.Direction;
import com.prilelia.desktop.view.custom.BasePane;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;

public abstract class NotCalendarView extends BasePane implements CalendarView {
    public NotCalendarView(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public void setCalendarData(CalendarDataManager calendarData) {

    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {

    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDayProperty) {

    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {

    }

    @Override
    public void reloadData(TaskFilter... iFilterForSync) {

    }

    @Override
    public void prevNextDay(ObjectProperty<Date> mSelectedDayProperty, Direction direction) {

    }

    @Override
    public void modifyStartDateOfNewEvent(NewEventData event) {

    }

    @Override
    public void leaveView() {

    }

    @Override
    public List<java.util.Date> getVisibleDays() {
        // An empty immutable list, so callers that iterate over visible days see none and must not
        // add to it.
        return Collections.emptyList();
    }
}
