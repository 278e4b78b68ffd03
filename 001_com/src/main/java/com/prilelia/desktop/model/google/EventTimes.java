package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Maps gd:when. Its gd:reminder children are kept apart from EventEntry.reminders.
 */
public class EventTimes {

	/**
	 * The start time.
	 */
	@Key("@startTime")
	public String startTime;

	/**
	 * The end time.
	 */
	@Key("@endTime")
	public String endTime;
	
	/**
	 * The reminders.
	 */
	@Key("gd:reminder")
	public List<ReminderEntity> reminders;
}
