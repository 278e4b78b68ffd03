/*
 * Maps one guest element of a Google Calendar feed through google-api-client @Key annotations. It
 * holds the display string, e-mail, status and relation. The constants list the URI values for the
 * relation and for the status.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

/**
 * A guest.
 *
 */
public class AttendeeEntity {

	/**
	 * Possible values of rel, giving the guest's role in the event.
	 */
	public final static String ATTENDEE = "http://schemas.google.com/g/2005#event.attendee";
	public final static String ORGANIZER = "http://schemas.google.com/g/2005#event.organizer";
	public final static String PERFORMER = "http://schemas.google.com/g/2005#event.performer";
	public final static String SPEAKER = "http://schemas.google.com/g/2005#event.speaker";
	
	/**
	 * attendeeStatus.
	 */
	public final static String ACCEPTED = "http://schemas.google.com/g/2005#event.accepted";
	/**
	 * Together with ACCEPTED, these are the attendeeStatus values carried in status.value.
	 */
	public final static String DECLINED = "http://schemas.google.com/g/2005#event.declined";
	public final static String INVITED = "http://schemas.google.com/g/2005#event.invited";
	public final static String TENTATIVE = "http://schemas.google.com/g/2005#event.tentative";
	
	
	/**
	 * name/eMail.
	 */
	@Key("@valueString")
	public String valueString;
	
	/**
	 * e-mail.
	 */
	@Key("@email")
	public String email;
	
	/**
	 * status.
	 */
	@Key("gd:attendeeStatus")
	public ValueObj status;
	
	/**
	 * relation (organizer, ...), see above.
	 */
	@Key("@rel")
	public String rel;
}
