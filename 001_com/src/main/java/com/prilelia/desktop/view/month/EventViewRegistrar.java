package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

import java.util.List;
import java.util.Map;

/**
 * Remembers the views created for the events of a day of a {@link MonthViewSubView}: by event id for the next day,
 * and for the spanning events starting there, as the views their overlays are aligned with.
 */
final class EventViewRegistrar implements EventViewCreatedListener {
	private final Map<Integer, TextEventView> dayViews;
	private final List<EventViewEntry> active;
	private final Map<EventViewEntry, TextEventView> eventFillMap;

	EventViewRegistrar(MonthViewSubView owner, Map<Integer, TextEventView> dayViews, List<EventViewEntry> active, Map<EventViewEntry, TextEventView> eventFillMap) {
		this.dayViews = dayViews;
		this.active = active;
		this.eventFillMap = eventFillMap;
	}

	@Override
	public void viewForEventCreated(TextEventView view, SimpleEvent event) {
		dayViews.put(event.getPk(), view);
		for (EventViewEntry entry : active) {
			if (entry.eventId == event.getPk()) {
				eventFillMap.put(entry, view);
			}
		}
	}
}
