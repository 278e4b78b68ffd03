package com.prilelia.common.json;

/**
 * Information parsed from the text entered into the "Quick-add event" window.
 */
public class ParsedQuickAddEvent {

    /**
     * Title
     */
    public String title;

    /**
     * Location
     */
    public String location;

    /**
     * Start time of the event as a long timestamp
     */
    public long startTime;

}
