package com.prilelia.desktop.model.oauth2;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An attendee of a Google Calendar API v3 event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class EventListAttendee {
	public String email;
	public String displayName;
	/** needsAction, declined, tentative or accepted */
	public String responseStatus;
	public boolean organizer;
	public boolean self;
}
