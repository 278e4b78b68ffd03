package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * An item that belongs on the calendar.
 */
public interface CalendarItem {

	/**
	 * Returns the display title .
	 * 
	 * @param manager Calendar data manager.
	 * @return Display title .
	 */
	String getDisplayTitle(CalendarDataManager manager);
	
	boolean isAlldayOrTask();


	/**
	 * Get the start date and time or {@code null} if not available.
	 * @param timeZone Timezone.
	 * @return Start date and time or {@code null}
	 */
	@Nullable
	Date getDate(TimeZone timeZone);


	/**
	 * Get duration.
	 * @return Duration.
	 */
	long getDuration();

}
