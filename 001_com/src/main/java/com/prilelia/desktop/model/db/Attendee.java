/*
 * Entity for an event attendee, stored in table Attendee with an index on fkEvent; its
 * constructors hand Google feed entries, OAuth2 event attendees and organizer entries to
 * BaseAttendee for conversion. The nested enums translate relation, relation subtype and response
 * status between iCalendar strings, Google schema URIs, numeric Android ids, Exchange
 * MeetingResponseType and Graph response strings. Some mappings collapse values, so a round trip
 * can change the input: CHAIR read as subtype gives NONE, and NONE.asIcal(null) writes
 * REQ-PARTICIPANT.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.AttendeeEntity;
import com.prilelia.desktop.model.oauth2.EventListAttendee;
import com.prilelia.desktop.model.oauth2.OrganizerEntry;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import org.apache.commons.lang.StringUtils;
import java.util.ResourceBundle;
import app.content.UiUtils;
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity
@Table(name="Attendee", indexes={@Index(name="AttendeeFkEvent", columnList = "fkEvent")})
public class Attendee extends BaseAttendee{

	public Attendee() {
		super();
	}
	
	public Attendee(AttendeeEntity attendeeEntity) {
		super(attendeeEntity);
	}
	
	public Attendee(EventListAttendee attendee) {
		super(attendee);
	}
	
	public Attendee(OrganizerEntry attendee) {
		super(attendee);
	}
	
	

	public enum RelationSubType {

		NONE, REQUIRED, OPTIONAL, NON_PARTICIPANT, RESOURCE;
	
		/**
		 * StringUtils.equals lets a null input fall through to NONE without throwing; CHAIR gives
		 * NONE here while RelationType.fromIcal gives ORGANIZER for it, so both are read together.
		 */
		public static Attendee.RelationSubType fromIcal(String icalString) {
			if (StringUtils.equals(icalString, "CHAIR")) {
				return Attendee.RelationSubType.NONE;
			}
			if (StringUtils.equals(icalString, "REQ-PARTICIPANT")) {
				return Attendee.RelationSubType.REQUIRED;
			}
			if (StringUtils.equals(icalString, "OPT-PARTICIPANT")) {
				return Attendee.RelationSubType.OPTIONAL;
			}
			if (StringUtils.equals(icalString, "NON-PARTICIPANT")) {
				return Attendee.RelationSubType.NON_PARTICIPANT;
			}
			return Attendee.RelationSubType.NONE;
		}
	
	}

	public enum RelationType {

		/**
		 * Each constant pairs a Google schema URI with an Android id; the ids do not follow
		 * declaration order (PERFORMER is 3, SPEAKER 4), so lookups go through fromAndroidId and
		 * not the ordinal.
		 */
		NONE("", 0), ATTENDEE("http://schemas.google.com/g/2005#event.attendee", 1), ORGANIZER("http://schemas.google.com/g/2005#event.organizer", 2), 
		SPEAKER("http://schemas.google.com/g/2005#event.speaker", 4), PERFORMER("http://schemas.google.com/g/2005#event.performer", 3)
		;
	
		private String googleString;

		private int androidId;

		private RelationType(String googleString, int androidId) {
			this.googleString = googleString;
			this.androidId = androidId;
		}

		/**
		 * Both participant roles collapse to ATTENDEE; the required or optional distinction
		 * survives only in RelationSubType. Null and unknown strings give NONE.
		 */
		public static Attendee.RelationType fromIcal(String icalString) {
			if (StringUtils.equals(icalString, "CHAIR")) {
				return Attendee.RelationType.ORGANIZER;
			}
			if (StringUtils.equals(icalString, "REQ-PARTICIPANT")) {
				return Attendee.RelationType.ATTENDEE;
			}
			if (StringUtils.equals(icalString, "OPT-PARTICIPANT")) {
				return Attendee.RelationType.ATTENDEE;
			}
			if (StringUtils.equals(icalString, "NON-PARTICIPANT")) {
				return Attendee.RelationType.NONE;
			}
			return Attendee.RelationType.NONE;
		}
	
		public final String getGoogleString() {
			return googleString;
		}
	
		/**
		 * Linear scan over values(); an id outside 0 to 4 returns null rather than NONE, so
		 * callers must check. Example: 3 gives PERFORMER.
		 */
		public static Attendee.RelationType fromAndroidId(int androidId) {
			for (Attendee.RelationType relation: Attendee.RelationType.values()) {
				if (relation.androidId==androidId) {
					return relation;
				}
			}
			return null;
		}

		public final int getAndroidId() {
			return androidId;
		}

		/**
		 * Null passes through; any other string must be an exact constant name, since Enum.valueOf
		 * throws IllegalArgumentException otherwise.
		 */
		public static Attendee.RelationType valueOfWithNull(String string) {
			if (string==null) {
				return null;
			}
			return Attendee.RelationType.valueOf(string);
		}
	
		/**
		 * Example: ATTENDEE with OPTIONAL gives OPT-PARTICIPANT and NONE with NON_PARTICIPANT
		 * gives NON-PARTICIPANT; SPEAKER, PERFORMER, a null subtype and any unlisted pairing fall
		 * back to REQ-PARTICIPANT.
		 */
		public final String asIcal(Attendee.RelationSubType subType) {
			switch(this) {
			case ATTENDEE: 
				if (subType!=null) {
					switch(subType) {
					case REQUIRED:
						return "REQ-PARTICIPANT";
					case OPTIONAL:
						return "OPT-PARTICIPANT";
					}
				}
				return "REQ-PARTICIPANT";
			case ORGANIZER:
				return "CHAIR";
			case NONE:
				if (subType!=null) {
					switch(subType) {
					case NON_PARTICIPANT:
						return "NON-PARTICIPANT";
					}
				}
				return "REQ-PARTICIPANT";
			}
			return "REQ-PARTICIPANT";
		}
	
	}

	public enum StatusType {

	    /**
	     * Arguments are Google schema URI, Android status id, resource bundle key, OAuth2 string
	     * and optional ARGB color; NONE has no label key and an empty OAuth2 string, and NONE and
	     * INVITED have no color.
	     */
	    NONE("", 0, null, "", null),

		ACCEPTED("http://schemas.google.com/g/2005#event.accepted", 1, "accepted", "accepted", UiUtils.toOpaqueArgb(0, 200, 0)), 
		DECLINED("http://schemas.google.com/g/2005#event.declined", 2, "declined", "declined", -65536), 
		INVITED("http://schemas.google.com/g/2005#event.invited", 3, "noanswer", "needsAction", null), 
		TENTATIVE("http://schemas.google.com/g/2005#event.tentative", 4, "tentative", "tentative", UiUtils.toOpaqueArgb(255, 69, 0));

		private String googleString;
		private String googleOAuth2String;

		private int androidStatus;

		private String resourceId;

		private Integer color;

		private StatusType(String googleString, int androidStatus, String resourceId, String googleOAuth2String, Integer color) {
			this.googleString = googleString;
			this.androidStatus = androidStatus;
			this.resourceId = resourceId;
			this.googleOAuth2String = googleOAuth2String;
			this.color = color;
		}

		/**
		 * NEEDS-ACTION maps to INVITED; null or any other value gives NONE, which asIcalStatus
		 * writes back as NEEDS-ACTION.
		 */
		public static Attendee.StatusType fromIcal(String icalString) {
			if (StringUtils.equals(icalString, "NEEDS-ACTION")) {
				return Attendee.StatusType.INVITED;
			}
			if (StringUtils.equals(icalString, "ACCEPTED")) {
				return Attendee.StatusType.ACCEPTED;
			}
			if (StringUtils.equals(icalString, "DECLINED")) {
				return Attendee.StatusType.DECLINED;
			}
			if (StringUtils.equals(icalString, "TENTATIVE")) {
				return Attendee.StatusType.TENTATIVE;
			}
			return Attendee.StatusType.NONE;
		}
	
		public final String getGoogleString() {
			return googleString;
		}

		public final String getGoogleOAuth2String() {
			return googleOAuth2String;
		}
	
		public static Attendee.StatusType fromAndroidId(int androidId) {
			for (Attendee.StatusType status: Attendee.StatusType.values()) {
				if (status.androidStatus==androidId) {
					return status;
				}
			}
			return null;
		}

		public final int getAndroidStatus() {
			return androidStatus;
		}

		/**
		 * NONE returns null without touching the bundle; for other constants
		 * ResourceBundle.getString throws MissingResourceException if the key is absent.
		 */
		public final String getLabel(ResourceBundle resourceBundle) {
			if (resourceId!=null) {
				return resourceBundle.getString(resourceId);
			}
			return null;
		}

		public final Integer getColor() {
			return color;
		}

		public static Attendee.StatusType valueOfWithNull(String string) {
			if (string==null) {
				return null;
			}
			return Attendee.StatusType.valueOf(string);
		}
	
		public final String asIcalStatus() {
			switch(this) {
			case ACCEPTED:
				return "ACCEPTED";
			case TENTATIVE:
				return "TENTATIVE";
			case DECLINED: 
				return "DECLINED";
			default:
				return "NEEDS-ACTION";
			}
		}

		/**
		 * Null, Unknown and Organizer all give NONE, and NoResponseReceived gives INVITED; the
		 * trailing return covers response types not listed in the switch.
		 */
		public static Attendee.StatusType fromExchange(@Nullable MeetingResponseType responseType) {
			if (responseType==null) {
				return NONE;
			}

			switch(responseType)
			{
				case Unknown: return NONE;
				case Organizer: return NONE;
				case Tentative: return TENTATIVE;
				case Accept: return ACCEPTED;
				case Decline: return DECLINED;
				case NoResponseReceived: return INVITED;
			}
			return NONE;
		}

		/**
		 * Reverse of fromExchange, except that Organizer is never produced.
		 */
		public final MeetingResponseType asExchangeStatus() {
			switch(this) {
				case ACCEPTED:
					return MeetingResponseType.Accept;
				case DECLINED:
					return MeetingResponseType.Decline;
				case TENTATIVE:
					return MeetingResponseType.Tentative;
				case NONE:
					return MeetingResponseType.Unknown;
				case INVITED:
					return MeetingResponseType.NoResponseReceived;
			}
			return MeetingResponseType.Unknown;
		}

		@Nullable
		public static Attendee.StatusType fromGraph(@NotNull String graphReponseStatus) {
			if ("notResponded".equals(graphReponseStatus)) {
				return NONE;
			}
			if ("none".equals(graphReponseStatus)) {
				return NONE;
			}
			if ("organizer".equals(graphReponseStatus)) {
				return ACCEPTED;
			}
			if ("tentativelyAccepted".equals(graphReponseStatus)) {
				return TENTATIVE;
			}
			if ("accepted".equals(graphReponseStatus)) {
				return ACCEPTED;
			}
			if ("declined".equals(graphReponseStatus)) {
				return DECLINED;
			}
			return NONE;
		}
	}
}
