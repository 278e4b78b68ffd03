package com.prilelia.desktop.model.google;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * The feed of all calendars.
 */
public class CalendarFeed extends Feed {

	/**
	 * Execute the GET for a list of calendars.
	 * @param requestFactory the transport
	 * @param url the URL to request
	 * @return the parsed feed
	 */
	public static CalendarFeed executeGet(HttpTransport requestFactory, CalendarUrl url) {
		// This overwrites kinds on the caller's URL object, so a reused CalendarUrl keeps
		// "calendar" after the call.
		url.kinds="calendar";
		return Feed.executeGet(requestFactory, url, CalendarFeed.class);
	}

	/**
	 * The list of calendars.
	 */
	@Key("entry")
	public List<CalendarEntry> calendars;

}
