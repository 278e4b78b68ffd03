package com.prilelia.desktop.model.google;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/**
 * The URL that is used when retrieving an event feed.
 */
public class EventsUrl extends GoogleUrl {
    /**
     * The URL that is used when retrieving an event feed.
     *
     * @param feedUrl the feed URL
     */
    public EventsUrl(String feedUrl) {
        // Each @Key field becomes a query parameter under its key name; for example, maxresults is
        // sent as max-results. Date bounds are plain strings, so callers pass values that are
        // already formatted.
        super(feedUrl);
    }

    /**
     * The kind of feed, e.g. calendar or event.
     */
    @Key
    public String kinds;

    /**
     * The maximum number of results (if null, none).
     */
    @Key("max-results")
    public Integer maxresults;

    /**
     * The start index.
     */
    @Key("start-index")
    public Integer startindex;

    /**
     * The updated min date
     */
    @Key("updated-min")
    public String updatedmin;

    /**
     * The updated max date.
     */
    @Key("updated-max")
    public String updatedmax;

    /**
     * The smallest start date.
     */
    @Key("start-min")
    public String startmin;

    /**
     * Start of the recurrence expansion.
     */
    @Key("recurrence-expansion-start")
    public String recurrenceexpansionstart;

    /**
     * End of the recurrence expansion.
     */
    @Key("recurrence-expansion-end")
    public String recurrenceexpansionend;

    /**
     * It has no explicit key, so the parameter name is the field name, sortorder.
     */
    @Key
    public String sortorder;
}
