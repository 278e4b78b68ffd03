package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

/**
 * An event spanning several days of a month row, drawn as one overlay view over its days.
 */
final class EventViewEntry {
	/** Primary key of the event. */
	int eventId;
	/** Index of the first day of the span. */
	int rowIndex;
	/** Position of the event in the list of its first day. */
	int lineCount;
	/** Number of days the span covers. */
	int columnIndex;
	SimpleEvent event;
	/** The overlay view drawn over the days. */
	TextEventView overflowview;
	/** The view of the event in a day the overlay is aligned with. */
	TextEventView view;
}
