/*
 * Shared persistent state and conversions for attendees: a generated key, the fkEvent column,
 * email, display value, relation, subtype, status and a self flag. Three constructors read a
 * Google feed entry, an OAuth2 event attendee or an organizer entry, and two getters write the
 * first two forms back. The email alone is the property-string form, which saveAsProperty allows
 * only for ATTENDEE relations. The Android id is transient and hidden from JSON.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.google.AttendeeEntity;
import com.prilelia.desktop.model.google.ValueObj;
import com.prilelia.desktop.model.oauth2.EventListAttendee;
import com.prilelia.desktop.model.oauth2.OrganizerEntry;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.edit.MultiContactSelectionControl.RequiredType;
import com.prilelia.desktop.view.edit.MultiContactSelectionControl;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

@MappedSuperclass
public class BaseAttendee implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	@Override
	public int getPk() {
		return pk;
	}

	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}

	/**
	 * Column indexed by Attendee's table annotation; read and written only through its accessors.
	 */
	private int fkEvent;

	/**
	 * Not persisted; its getter is also excluded from JSON.
	 */
	@Transient
	private String _androidId;
		
	/**
	 * Returns a new attendee with the e-mail, relation, status and value of the given one.
	 */
	public static Attendee attendeeInitWithAttendee(Attendee orig) {
		// Copies only email, relation, status and value; pk, fkEvent, subtype, self flag and
		// Android id keep their defaults, so the copy is not tied to the original's row.
		Attendee attendee = new Attendee();
		attendee.setEmail(orig.getEmail());
		attendee.setRelation(orig.getRelation());
		attendee.setStatus(orig.getStatus());
		attendee.setValue(orig.getValue());
		return attendee;
	}
	
	/**
	 * Checks if this attendee is marked as the user, or if its e-mail address is equal to the given account's e-mail address.
	 * 
	 * @param accountEmail account e-mail address, with or without @gmail.com or @googlemail.com
	 * @return true, if this attendee is the user
	 */
	public boolean isUserSelf(String accountEmail) {
		// An explicit YES wins before any address check; NO and UNKNOWN fall through to the e-mail
		// comparison.
		if (isAttendeeSelf==BaseAttendee.IsAttendeeSelf.YES) {
			return true;
		}
		if (email==null || accountEmail==null) {
			return false;
		}
		if (accountEmail.endsWith("@gmail.com") || accountEmail.endsWith("@googlemail.com")) {
			accountEmail=accountEmail.substring(0, accountEmail.indexOf("@"));
		}
		
		if (accountEmail.contains("@")) {
			return email.equalsIgnoreCase(accountEmail);			
		} else {
			return (email.equalsIgnoreCase(accountEmail+"@gmail.com") || email.equalsIgnoreCase(accountEmail+"@googlemail.com"));
		}
	}
	
	@JsonIgnore
	public AttendeeEntity getAsAttendeeEntity() {
		AttendeeEntity ae = new AttendeeEntity();
		// Requires non-null relation and status; the OrganizerEntry and no-argument constructors
		// leave status null, so such attendees need setStatus first.
		ae.rel=getRelation().getGoogleString();
		ae.email=getEmail();
		ae.status=new ValueObj(getStatus().getGoogleString());
		return ae;
	}
	
	@JsonIgnore
	public EventListAttendee getAsEventListAttendee() {
		EventListAttendee eventListAttendee = new EventListAttendee();
		eventListAttendee.organizer=getRelation()==Attendee.RelationType.ORGANIZER;
		// A null or NONE status is sent as INVITED's needsAction, because NONE's OAuth2 string is
		// empty.
		eventListAttendee.responseStatus=getStatus()!=null && getStatus()!=Attendee.StatusType.NONE ? getStatus().getGoogleOAuth2String() : Attendee.StatusType.INVITED.getGoogleOAuth2String();
		eventListAttendee.email=getEmail();
		// UNKNOWN and NO both give self false.
		eventListAttendee.self=isAttendeeSelf==BaseAttendee.IsAttendeeSelf.YES;
		return eventListAttendee;
	}

	/**
	 * 
	 * @return true only if relation is ATTENDEE
	 */
	public boolean saveAsProperty() {
		if (relation==Attendee.RelationType.ATTENDEE) {
			return true;
		}
		
		return false;
	}
	
	@JsonIgnore
	public String getAsPropertyString() {
		return email;
	}
	
	public void fillFromPropertyString(String string) {
		// Restores the email only; relation becomes ATTENDEE to match saveAsProperty, status is
		// always TENTATIVE because the string carries none, and value and subtype are left
		// untouched.
		email=string;
		relation=Attendee.RelationType.ATTENDEE;
		status=Attendee.StatusType.TENTATIVE;
	}


	
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Starts as UNKNOWN; only the OAuth2 and organizer constructors or setAttendeeSelf change it.
	 */
	private BaseAttendee.IsAttendeeSelf isAttendeeSelf = BaseAttendee.IsAttendeeSelf.UNKNOWN;

	
	public BaseAttendee.IsAttendeeSelf getAttendeeSelf() {
		return isAttendeeSelf;
	}

	public void setAttendeeSelf(BaseAttendee.IsAttendeeSelf isAttendeeSelf) {
		this.isAttendeeSelf = isAttendeeSelf;
	}
	
	private int type;
	private Attendee.StatusType status;
	private Attendee.RelationType relation;
	private Attendee.RelationSubType relationSubType;
	private String value;
	private String email;
	
	public BaseAttendee() {}
	
	/**
	 * Status defaults to TENTATIVE when the feed has no status or an unknown URI, and relation
	 * defaults to ATTENDEE for a missing or unknown rel.
	 */
	public BaseAttendee(AttendeeEntity attendeeEntity) {
		value = attendeeEntity.valueString;
		email = attendeeEntity.email;
		
		status = Attendee.StatusType.TENTATIVE;
		// The status object is checked for null but its value may still be null; every equals then
		// fails and TENTATIVE stays.
		if (attendeeEntity.status!=null) {
			if (Attendee.StatusType.ACCEPTED.getGoogleString().equals(attendeeEntity.status.value)) status = Attendee.StatusType.ACCEPTED;
			else if (Attendee.StatusType.DECLINED.getGoogleString().equals(attendeeEntity.status.value)) status = Attendee.StatusType.DECLINED;
			else if (Attendee.StatusType.INVITED.getGoogleString().equals(attendeeEntity.status.value)) status = Attendee.StatusType.INVITED;
			else if (Attendee.StatusType.TENTATIVE.getGoogleString().equals(attendeeEntity.status.value)) status = Attendee.StatusType.TENTATIVE;
		}
		
		relation = Attendee.RelationType.ATTENDEE;
		if (Attendee.RelationType.ATTENDEE.getGoogleString().equals(attendeeEntity.rel)) {
			relation=Attendee.RelationType.ATTENDEE;
		} else if (Attendee.RelationType.ORGANIZER.getGoogleString().equals(attendeeEntity.rel)) {
			relation=Attendee.RelationType.ORGANIZER;
		} else if (Attendee.RelationType.SPEAKER.getGoogleString().equals(attendeeEntity.rel)) {
			relation=Attendee.RelationType.SPEAKER;
		} else if (Attendee.RelationType.PERFORMER.getGoogleString().equals(attendeeEntity.rel)) {
			relation=Attendee.RelationType.PERFORMER;
		}
	}
	
	/**
	 * Same defaults as the feed constructor but matched against OAuth2 strings; for example,
	 * responseStatus needsAction gives INVITED and an unrecognised one keeps TENTATIVE.
	 */
	public BaseAttendee(EventListAttendee attendee) {
		value = attendee.displayName;
		email = attendee.email;
		
		status = Attendee.StatusType.TENTATIVE;
		if (attendee.responseStatus!=null) {
			if (Attendee.StatusType.ACCEPTED.getGoogleOAuth2String().equals(attendee.responseStatus)) status = Attendee.StatusType.ACCEPTED;
			else if (Attendee.StatusType.DECLINED.getGoogleOAuth2String().equals(attendee.responseStatus)) status = Attendee.StatusType.DECLINED;
			else if (Attendee.StatusType.INVITED.getGoogleOAuth2String().equals(attendee.responseStatus)) status = Attendee.StatusType.INVITED;
			else if (Attendee.StatusType.TENTATIVE.getGoogleOAuth2String().equals(attendee.responseStatus)) status = Attendee.StatusType.TENTATIVE;
		}
		
		relation = Attendee.RelationType.ATTENDEE;
		// The organizer flag can only raise the relation to ORGANIZER; this source never yields
		// SPEAKER or PERFORMER.
		if (attendee.organizer) {
			relation=Attendee.RelationType.ORGANIZER;
		}

		isAttendeeSelf = attendee.self ? BaseAttendee.IsAttendeeSelf.YES : BaseAttendee.IsAttendeeSelf.NO;
	}
	
	/**
	 * Status and subtype stay null; only value, email, self flag and the ORGANIZER relation are
	 * set.
	 */
	public BaseAttendee(OrganizerEntry attendee) {
		value = attendee.displayName;
		email = attendee.email;
		
		isAttendeeSelf = attendee.self ? BaseAttendee.IsAttendeeSelf.YES : BaseAttendee.IsAttendeeSelf.NO;
		
		relation=Attendee.RelationType.ORGANIZER;
	}

	public int getFkEvent() {
		return fkEvent;
	}

	public void setFkEvent(int fkEvent) {
		this.fkEvent = fkEvent;
	}

	public Attendee.StatusType getStatus() {
		return status;
	}

	public void setStatus(Attendee.StatusType status) {
		this.status = status;
	}

	public Attendee.RelationType getRelation() {
		return relation;
	}

	public void setRelation(Attendee.RelationType relation) {
		this.relation = relation;
	}

	public Attendee.RelationSubType getRelationSubType() {
		return relationSubType;
	}

	public void setRelationSubType(Attendee.RelationSubType relationSubType) {
		this.relationSubType = relationSubType;
	}
	

	/**
	 * Sets the "relation subtype" equivalent of the given "required" constant.
	 */
	public void setRelationSubTypeFromRequiredType(MultiContactSelectionControl.RequiredType required) {
		// Constants other than REQUIRED and OPTIONAL leave the subtype unchanged; a null argument
		// throws NullPointerException when switched on.
		switch(required) {
			case REQUIRED:
				setRelationSubType(Attendee.RelationSubType.REQUIRED);
				break;
			case OPTIONAL:
				setRelationSubType(Attendee.RelationSubType.OPTIONAL);
				break;
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@JsonIgnore
	public String get_androidId() {
		return _androidId;
	}

	public void set_androidId(String _androidId) {
		this._androidId = _androidId;
	}	
	
	@Override
	public String toString() {
		// Unset relation or status print as null.
		return "Attendee: "+email+" (" + relation + ", "+status+")";
	}
	
	/**
	 * Converts the attendee into a displayable string; the parameters are currently not used.
	 */
	public String toStringWith(ConvertTranslations convertTranslations, CalendarDataManager dataManager, SimpleEvent event) {
		return toString();
	}


	/**
	 * Whether the Attendee is the account user.
	 */
	public enum IsAttendeeSelf {

		/**
		 * UNKNOWN is the state before any source has said; getAsEventListAttendee treats it like
		 * NO.
		 */
		UNKNOWN, YES, NO;
	
	}
}
