package com.prilelia.desktop.model.db;

/**
 * Whether the Attendee is the account user.
 */
public enum BaseAttendee$IsAttendeeSelf {

	UNKNOWN, YES, NO;
	
}
