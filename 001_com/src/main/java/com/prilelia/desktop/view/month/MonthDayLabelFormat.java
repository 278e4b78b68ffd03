package com.prilelia.desktop.view.month;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.Calendar;
import java.util.Date;

/** Formats the date label of a day box and tells what else its header shows. */
public interface MonthDayLabelFormat {

    String formatLabel(Calendar cal, Date startDate, CalendarDataManager calendarData);

    boolean isShowWeekNumbers();

    boolean isShowYear();
}
