/*
 * Maps a Google Calendar v3 event to and from JSON through public fields, with nested types for
 * times, extended properties, gadget and conference data. These classes skip unknown keys when
 * reading. The outer class and most nested ones leave null fields out when writing, so fields left
 * null are not written.
 */
package com.prilelia.desktop.model.oauth2;

import com.prilelia.common.json.AttachmentEntity;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An event of the Google Calendar API v3 (the JSON of an events list item).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class EventListEntry {

	/**
	 * Accepted visibility strings; the field is a plain String, so nothing here stops another
	 * value.
	 */
	public static final String VIS_DEFAULT = "default";
	public static final String VIS_PUBLIC = "public";
	public static final String VIS_PRIVATE = "private";
	public static final String VIS_CONFIDENTIAL = "confidential";

	/**
	 * Transparency values: opaque marks the time as busy, and transparent leaves it free.
	 */
	public static final String TRANSP_OPAQUE = "opaque";
	public static final String TRANSP_TRANSPARENT = "transparent";

	public String id;
	public String iCalUID;
	public String status;
	public String colorId;
	public OrganizerEntry creator;
	public OrganizerEntry organizer;
	public String summary;
	public String location;
	public String description;
	public List<AttachmentEntity> attachments;
	public List<String> recurrence;
	/**
	 * On one instance of a recurring series, names the series event; originalStartTime then gives
	 * the instance's start before any change.
	 */
	public String recurringEventId;
	public String visibility;
	public String transparency;
	public EventTime start;
	public EventTime end;
	public EventTime originalStartTime;
	public EventListReminder reminders;
	/**
	 * Timestamps stay raw strings; nothing here parses them.
	 */
	public String created;
	public String updated;
	public ExtendedProperties extendedProperties;
	public List<EventListAttendee> attendees;
	/**
	 * Boxed so an unset value is null and left out of the JSON rather than written as false.
	 */
	public Boolean guestsCanInviteOthers;
	public Boolean guestsCanModify;
	public Boolean guestsCanSeeOtherGuests;
	public Gadget gadget;
	public ConferenceData conferenceData;

	/** Start or end: {@code date} (yyyy-MM-dd) for all-day events, else {@code dateTime} (RFC 3339). */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class EventTime {
		public String date;
		public String dateTime;
		public String timeZone;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class ExtendedProperties {
		/**
		 * The Java name differs because private is a reserved word; the annotation keeps the JSON
		 * key.
		 */
		@JsonProperty("private")
		public Map<String, String> privateMap;
		@JsonProperty("shared")
		public Map<String, String> sharedMap;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class Gadget {
		public String type;
		public String iconLink;
		public String display;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class ConferenceData {
		public List<EntryPoints> entryPoints;
		public ConferenceSolution conferenceSolution;
		public String conferenceId;
		public String notes;
		public String signature;
		public Status status;

		/** A way to join the conference (video link, phone number, ...). */
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
		public static class EntryPoints {
			public String entryPointType;
			public String uri;
			public String label;
			public String pin;
			public String accessCode;
			public String meetingCode;
			public String passcode;
			public String password;
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class ConferenceSolution {
			public String name;
			public String iconUri;
			/**
			 * Only the key's type string is mapped; other members are skipped by ignoreUnknown.
			 */
			public Key key;
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Key {
			public String type;
		}

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Status {
			public String statusCode;
		}
	}
}
