/*
 * Declares what date formatting code asks of its context: date and time formats, time zone,
 * calendars, the current time, day arithmetic and the task-list source.
 */
package com.prilelia.common.formatting;

import com.prilelia.common.TasksListSource;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public interface DateContext {
	String getDatePattern();

	DateFormat getShortDateFormat();

	TimeZone getTimeZone();

	DateFormat getTimeFormat();

	Date addDays(int i, Date date);

	Date adjustDate(Date date);

	Date getNow();

	Calendar getLocalCalendar();

	Calendar getCalendar();
	
	TasksListSource getTasksListSource();
}
