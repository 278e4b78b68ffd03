package com.prilelia.desktop.model.oauth2;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The reminders of a Google Calendar API v3 event (or the default reminders of a calendar).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class EventListReminder {
	public boolean useDefault;
	public List<Overrides> overrides;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Overrides {
		/** email or popup */
		public String method;
		public int minutes;
	}
}
