package com.prilelia.desktop.model.google;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/**
 * Class for parsing a calendar URL.
 *
 */
public class CalendarUrl extends GoogleUrl {

    /**
     * Class for parsing a calendar URL.
     *
     * @param url the URL.
     */
    public CalendarUrl(String url) {
        // kinds is a @Key field, so it is sent as the query parameter kinds.
        super(url);
    }

    /**
     * The kind of feed, e.g. calendar or event.
     */
    @Key
    public String kinds;
}
