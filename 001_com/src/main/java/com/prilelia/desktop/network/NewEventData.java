package com.prilelia.desktop.network;

import java.util.Date;

/**
 * What a new event is created with: its times, title, location and note, whether it is all-day,
 * whether a template keeps these times, and what runs once the event is saved.
 */
public class NewEventData {
	/** Start of the new event. */
	public Date syncStartDate;
	/** End of the new event. */
	public Date syncEndDate;
	/** The new event is all-day. */
	public boolean forceSync;
	/** An applied template keeps the times given here. */
	public boolean fullSync;
	/** Title of the new event. */
	public String accountName;
	/** Location of the new event. */
	public String calendarId;
	/** Note of the new event. */
	public String updatedNote;
	/** Runs once the new event is saved. */
	public Runnable callback;

	public NewEventData setSyncStartDate(Date start) {
		syncStartDate = start;
		return this;
	}

	public NewEventData setSyncEndDate(Date end) {
		syncEndDate = end;
		return this;
	}

	public NewEventData setForceSync(boolean allDay) {
		forceSync = allDay;
		return this;
	}

	public NewEventData enableFullSync(boolean keepTimes) {
		fullSync = keepTimes;
		return this;
	}

	public NewEventData setAccountName(String title) {
		accountName = title;
		return this;
	}

	public NewEventData setCalendarId(String location) {
		calendarId = location;
		return this;
	}

	public NewEventData setUpdatedNote(String note) {
		updatedNote = note;
		return this;
	}

	public NewEventData setCallback(Runnable onSaved) {
		callback = onSaved;
		return this;
	}
}
