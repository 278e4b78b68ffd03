package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sorted events of each day, by the day's start.
 */
public class DayEventCache {

	private final Map<Date, List<SimpleEvent>> days = new HashMap<>();

	/**
	 * Returns the cached list itself, or null when the day is not cached.
	 */
	public synchronized List<SimpleEvent> get(Date dayStart) {
		return days.get(dayStart);
	}

	public synchronized void put(Date dayStart, List<SimpleEvent> events) {
		days.put(dayStart, events);
	}

	public synchronized void clear() {
		days.clear();
	}

	public synchronized void invalidate(Date dayStart) {
		days.remove(dayStart);
	}

	/**
	 * Drops every day that holds the event.
	 */
	public synchronized void invalidateFor(Event event) {
		// The match is by identity, or by pk when the stored event has one, so unsaved events (pk
		// 0) only match themselves.
		days.values().removeIf(events -> events.stream().anyMatch(e -> e == event || (e.getPk() > 0 && e.getPk() == event.getPk())));
	}
}
