package com.prilelia.desktop.model.db;

import org.apache.commons.lang.StringUtils;

public enum Attendee$RelationSubType {

	NONE, REQUIRED, OPTIONAL, NON_PARTICIPANT, RESOURCE;
	
	public static Attendee$RelationSubType fromIcal(String icalString) {
		if (StringUtils.equals(icalString, "CHAIR")) {
			return Attendee$RelationSubType.NONE;
		}
		if (StringUtils.equals(icalString, "REQ-PARTICIPANT")) {
			return Attendee$RelationSubType.REQUIRED;
		}
		if (StringUtils.equals(icalString, "OPT-PARTICIPANT")) {
			return Attendee$RelationSubType.OPTIONAL;
		}
		if (StringUtils.equals(icalString, "NON-PARTICIPANT")) {
			return Attendee$RelationSubType.NON_PARTICIPANT;
		}
		return Attendee$RelationSubType.NONE;
	}
	
}
