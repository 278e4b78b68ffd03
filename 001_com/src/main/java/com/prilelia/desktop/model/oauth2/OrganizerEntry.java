package com.prilelia.desktop.model.oauth2;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Creator or organizer of a Google Calendar API v3 event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class OrganizerEntry {
	public String email;
	public String displayName;
	public boolean self;
}
