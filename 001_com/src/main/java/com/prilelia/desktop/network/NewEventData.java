package com.prilelia.desktop.network;

import java.util.Date;

/**
 * What a new event is created with: its times, title, location and note, whether it is all-day,
 * whether a template keeps these times, and what runs once the event is saved.
 */
public class NewEventData {
	/** Start of the new event. */
	public Date startDate;
	/** End of the new event. */
	public Date endDate;
	/** The new event is all-day. */
	public boolean allDay;
	/** An applied template keeps the times given here. */
	public boolean keepTimes;
	/** Title of the new event. */
	public String title;
	/** Location of the new event. */
	public String location;
	/** Note of the new event. */
	public String note;
	/** Runs once the new event is saved. */
	public Runnable callback;

	/**
	 * The setters return this so calls chain, as in new
	 * NewEventData().setStartDate(s).setEndDate(e).setAllDay(true).
	 */
	public NewEventData setStartDate(Date start) {
		// Keeps the given Date object, not a copy. No setter checks values against each other or
		// for null.
		startDate = start;
		return this;
	}

	public NewEventData setEndDate(Date end) {
		endDate = end;
		return this;
	}

	public NewEventData setAllDay(boolean allDay) {
		this.allDay = allDay;
		return this;
	}

	public NewEventData setKeepTimes(boolean keepTimes) {
		this.keepTimes = keepTimes;
		return this;
	}

	public NewEventData setTitle(String title) {
		this.title = title;
		return this;
	}

	public NewEventData setLocation(String location) {
		this.location = location;
		return this;
	}

	public NewEventData setNote(String note) {
		this.note = note;
		return this;
	}

	public NewEventData setCallback(Runnable onSaved) {
		callback = onSaved;
		return this;
	}
}
