/*
 * Calendar display contract that adds day stepping, adjustment of a new event's start date,
 * leaving the view and listing the visible days.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.network.NewEventData;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;

public interface CalendarView extends CalendarDisplay {
    void prevNextDay(ObjectProperty<Date> curDay, Direction direction);
    void modifyStartDateOfNewEvent(NewEventData syncparams);
    void leaveView();
    List<Date> getVisibleDays();

    enum Direction { PREV, NEXT }
}
