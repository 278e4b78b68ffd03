/*
 * Implemented by components that are handed a CalendarDataManager instance.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataManager;

public interface CalendarDataReceiver {
    void setCalendarData(CalendarDataManager calendarData);
}
