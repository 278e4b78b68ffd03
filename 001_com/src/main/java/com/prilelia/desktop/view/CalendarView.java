package com.prilelia.desktop.view;

import com.prilelia.desktop.network.SyncParams;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;

public interface CalendarView extends CalendarDisplay {
    void prevNextDay(ObjectProperty<Date> curDay, Direction direction);
    void modifyStartDateOfNewEvent(SyncParams syncparams);
    void leaveView();
    List<Date> getVisibleDays();

    enum Direction { PREV, NEXT }
}
