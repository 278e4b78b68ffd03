package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.AttendeeEntity;
import com.prilelia.desktop.model.oauth2.EventListAttendee;
import com.prilelia.desktop.model.oauth2.OrganizerEntry;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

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
	
	
}
