package com.prilelia.desktop.model.db;

import org.apache.commons.lang.StringUtils;

public enum Attendee$RelationType {

	NONE("", 0), ATTENDEE("http://schemas.google.com/g/2005#event.attendee", 1), ORGANIZER("http://schemas.google.com/g/2005#event.organizer", 2), 
	SPEAKER("http://schemas.google.com/g/2005#event.speaker", 4), PERFORMER("http://schemas.google.com/g/2005#event.performer", 3)
	;
	
	private String googleString;

	private int androidId;

	private Attendee$RelationType(String googleString, int androidId) {
		this.googleString = googleString;
		this.androidId = androidId;
	}

	public static Attendee$RelationType fromIcal(String icalString) {
		if (StringUtils.equals(icalString, "CHAIR")) {
			return Attendee$RelationType.ORGANIZER;
		}
		if (StringUtils.equals(icalString, "REQ-PARTICIPANT")) {
			return Attendee$RelationType.ATTENDEE;
		}
		if (StringUtils.equals(icalString, "OPT-PARTICIPANT")) {
			return Attendee$RelationType.ATTENDEE;
		}
		if (StringUtils.equals(icalString, "NON-PARTICIPANT")) {
			return Attendee$RelationType.NONE;
		}
		return Attendee$RelationType.NONE;
	}
	
	public final String getGoogleString() {
		return googleString;
	}
	
	public static Attendee$RelationType fromAndroidId(int androidId) {
		for (Attendee$RelationType relation: Attendee$RelationType.values()) {
			if (relation.androidId==androidId) {
				return relation;
			}
		}
		return null;
	}

	public final int getAndroidId() {
		return androidId;
	}

	public static Attendee$RelationType valueOfWithNull(String string) {
		if (string==null) {
			return null;
		}
		return Attendee$RelationType.valueOf(string);
	}
	
	public final String asIcal(Attendee$RelationSubType subType) {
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
