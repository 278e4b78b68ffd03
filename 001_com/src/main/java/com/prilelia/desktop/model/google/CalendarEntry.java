package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

/**
 * The calendar entry XML.
 */
public class CalendarEntry extends Entry {
	
	/**
	 * Calendar access level.
	 */
	@Key("gCal:accesslevel")
	public ValueObj accesslevel;
	
	/**
	 * Calendar hidden.
	 */
	@Key("gCal:hidden")
	public ValueObj hidden;
	
	/**
	 * Calendar selected.
	 */
	@Key("gCal:selected")
	public ValueObj selected;

	/**
	 * Calendar color.
	 */
	@Key("gCal:color")
	public ValueObj color;
	
	/**
	 * The time zone.
	 */
	@Key("gCal:timezone")
	public ValueObj timezone;
	
	/**
	 * times cleaned.
	 */
	@Key("gCal:timesCleaned")
	public ValueObj timesCleaned;
	
	/**
	 * The override name.
	 */
	@Key("gCal:overridename")
	public String overridename;
	
	/**
	 * The ID.
	 */
	@Key("id")
	public String id;
	
	/**
	 * Only delegates to Entry, which looks up the alternate link in links. Flag fields such as
	 * hidden are ValueObj elements: isTrue() returns false when their value attribute is missing.
	 */
	@Override
	public String getAlternateLink() {
        return super.getAlternateLink();
    }
}
