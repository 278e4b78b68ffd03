package com.prilelia.desktop.model.google;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * For parsing events.
 *
 */
public class EventsFeed extends Feed {

    /**
     * Executes the get.
     *
     * @param requestFactory the transport
     * @param url            the feed url
     * @return the feed with the events.
     */
    public static EventsFeed executeGet(HttpTransport requestFactory, EventsUrl url) {
        // This overwrites kinds on the caller's URL object, so a reused EventsUrl keeps "event"
        // afterward.
        url.kinds = "event";
        return Feed.executeGet(requestFactory, url, EventsFeed.class);
    }

    /**
     * All Events.
     */
    @Key("entry")
    public List<EventEntry> events;
}
