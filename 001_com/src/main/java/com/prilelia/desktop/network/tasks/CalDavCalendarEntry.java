package com.prilelia.desktop.network.tasks;

/**
 * A calendar collection found on a CalDAV server.
 */
public final class CalDavCalendarEntry {
	/** The href of the collection. */
	public String url;
	public String name;
	/** Apple calendar-color, e.g. #FF0000FF */
	public String color;
	public String ctag;
	public String syncToken;
	/** False when the collection is no calendar, or holds no events. */
	public boolean valid;
}
