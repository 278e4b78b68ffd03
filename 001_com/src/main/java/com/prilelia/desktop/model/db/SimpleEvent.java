package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DefaultDragPreview;
import com.prilelia.desktop.foundation.DragPreview;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.LabeledFlag;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.IcalRecurrenceParser;
import com.prilelia.desktop.persistency.PropertyUtils;
import app.content.UiUtils;
import unnamed.PrileLiaHelper;

import java.net.URI;
import java.text.Bidi;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import org.jetbrains.annotations.Nullable;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;

/**
 * Basic class of an event.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@Table(name="Event", indexes={@Index(name="EventEnd", columnList="endTime")
        , @Index(name="EventNeedsUpload", columnList="needsUpload")
        , @Index(name="EventIdentifier", columnList="identifier")
        , @Index(name="FkOrigEvent", columnList="fkOrigEvent")
})
public class SimpleEvent implements PrimaryKeyed, CalendarItem, Cloneable, ExchangeCategoriesProvider {

	/**
	 * Unique identifier.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	public int pk;

	/**
	 * Foreign key to calendar (to table "Calendar").
	 */
	private int fkCalendar;
	
	/**
	 * Event title.
	 */
	@Lob
	@Column(columnDefinition="clob")
	private String title;
	
	/**
	 * Recurrence rule.
	 */
	@Lob
	@Column(columnDefinition="clob")
	private String recurrence;
	
	/**
	 * True if the event is marked as deleted.
	 */
	private boolean deleted;

	/**
	 * Indicates if this event needs to be uploaded.
	 */
	private boolean needsUpload;
	
	/**
	 * Indicates that the upload failed.
	 */
	private boolean uploadError;
	
	/**
	 * Error message of a failed upload.
	 */
	private String errorMessage;
	
	
	@Transient
	protected List<Reminder> _cachedReminders;
	
	@Transient
	protected List<Reminder> _removedReminders;
	
	/**
	 * Foreign key to the original event of this event (or 0).
	 */
	@Column(nullable=false)
	private int fkOrigEvent = 0;
	
	/**
	 * Only set for exceptions to recurring events. Contains the original start time of the event 
	 */
	private Date origStartTime;
	
	@Transient
	protected List<Attendee> _cachedAttendees;

	@Transient
	protected List<Attendee> _removedAttendees;

	@Transient
	protected List<Attachment> _cachedAttachments;

	@Transient
	protected List<Attachment> _removedAttachments;

	/**
	 * Event comment/description.
	 */
	@Lob
	@Column(columnDefinition="clob")
	private String comment;

	@Transient
	private ParsedRecurrence _parsedRecurrence;
	
	/**
	 * Visibility.
	 */
	private SimpleEvent.VisibilityType visibility = SimpleEvent.VisibilityType.DEFAULT;

	/**
	 * Transparency.
	 */
	private SimpleEvent.TransparencyType transparency = SimpleEvent.TransparencyType.OPAQUE;
	
	/**
	 * URL of the weblink icon, if any.
	 */
	private String weblink;
	
	/**
	 * MIME type of the weblink icon.
	 */
	private String webtype;
	
	/**
	 * Start time.
	 */
	private Date startTime;
	
	/**
	 * End time of this event.
	 */
	private Date endTime;
	
	/**
	 * True for all-day events.
	 */
	private boolean allday;
	
	/**
	 * Android ID.
	 */
	@Transient
	private String _androidId;	

	/**
	 * Android calendar ID.
	 */
	@Transient
	private String _androidCalendarId;	

	/**
	 * Original internal start time of this event.
	 */
	@Transient
	private Date _origInternalStartTime;
	
	/**
	 * Sync ID.
	 */
	@Transient
	private String _syncId;	
	
	/**
	 * Indicates whether there are reminders for this event.
	 */
	private boolean hasReminders;
	
	/**
	 * Flag indicating if there are attendees.
	 */
	private boolean hasAttendees;
	
	private String fkOrigEventID;
	
	/**
	 * Color ID of the event.
	 */
	private String eventColorIndex;
	
	/**
	 * Event color.
	 */
	@Transient
	private Integer _eventColor;

	/**
	 * Event status (confirmed ...). Not stored in the database.
	 */
	@Transient
	private SimpleEvent.EventStatusType _eventStatus;
	
	/**
	 * Cached customer notifications.
	 */
	@Transient
	protected List<CustomerNotification> _cachedCustomerNotification;
	
    /**
     * address book ID.
     */
    @Transient
    private String _contactId;
	
	/**
	 * address book label (mobile ...).
	 */
	@Transient
	private String _contactLabel;

	/**
	 * Use the Google calendar default reminders.
	 */
	private boolean useGCReminders;
	
	/**
	 * Indicates whether this event has customer notifications.
	 */
	private boolean hasCustomerNotifications;
	
	/**
	 * Attendee status of this user.
	 */
	@Transient
	private int _selfAttendeeStatus;
	
	/**
	 * Mac URL of the event.
	 */
	@Transient
	private String _macURL;
	
	/**
	 * Event type.
	 */
	private String dtype = "";
	
	/**
	 * Category list from Exchange.
	 */
    private String exchangeCategories;
	
	/**
	 * Indicates whether this event is a countdown event.
	 */
	private boolean _countdownevent;	
	
    public SimpleEvent() {
    }

    /**
     * Constructor with dates and times. Other attributes are set to default values.
     * @param _startTime Start date and time.
     * @param _endTime End date and time.
     */
    public SimpleEvent(Date _startTime, Date _endTime) { 
        this.startTime = _startTime;
        this.endTime = _endTime;
    }
    	
    /**
     * Sets the parsed recurrence.
     * @param recurrence 
     */
    public void set_parsedRecurrence(final ParsedRecurrence recurrence) {
		this._parsedRecurrence = recurrence;
	}

    /**
     * Returns the parsed recurrence, if any.
     * @return
     */
	public ParsedRecurrence get_parsedRecurrence() {
		return _parsedRecurrence;
	}

	/**
	 * Returns true for a recurring event. This is determined from the <tt>recurrence</tt> variable or the parsed recurrence. 
	 * @return True if the event is recurring.
	 */
	public boolean isRecurring() {
		return !(StringUtils.isBlank(this.recurrence) && this._parsedRecurrence == null);
	}
	
	/**
	 * Copies the current reminders into individual reminders of this event, if none are cached yet.
	 * @param converttranslations Conversion 
	 * @param caldm Data manager
	 */
	public void prepareIndividualReminders(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		List<Reminder> reminders = getReminders(converttranslations, caldm);
		if (this._cachedReminders == null) {
			this._cachedReminders = new ArrayList<Reminder>(reminders);
			for (Reminder reminder : this._cachedReminders) {
				reminder.setPk(0);
				reminder.setFkEvent(this.getPk());
			}
		}
	}

	public boolean isRemindersDifferFromGoogleDefaultReminders(CalendarDataManager caldm) {
		if (!useGCReminders)
			return true;
		List<Reminder> reminders = this._cachedReminders != null ? new ArrayList<Reminder>(this._cachedReminders) : new ArrayList<Reminder>();
		boolean hasrealreminders = false;
		for (Reminder reminder : reminders) {
			if (reminder.getPk() > 0)
				hasrealreminders = true;
		}
		if (!hasrealreminders) {
			//no stored individual reminders
			Calendar calendarOf = caldm.getCalendarOf(this);
			if (calendarOf == null)
				return true;
			List<Reminder> googleDefaultReminders = getGoogleDefaultReminders(calendarOf);
			if (googleDefaultReminders.size() != reminders.size())
				//more or less reminders than in Google - individual reminders
				return true;
			
			//we have the same number of reminders - remove one matching reminder for each default reminder
			for (Reminder googleDefaultReminder : googleDefaultReminders) {
				for (Iterator<Reminder> iterator = reminders.iterator(); iterator.hasNext();) {
					Reminder reminder = (Reminder) iterator.next();
					if (googleDefaultReminder.getMethod() == reminder.getMethod() && googleDefaultReminder.getInMinutes() == reminder.getInMinutes()) {
						iterator.remove();
						break;
					}
				}
			}
			//if there are no reminders left, all reminders match the Google default reminders
			return reminders.size() != 0;
				
		} else {
			//individual reminders
			return true;
		}
	}

	
	/**
	 * Caches and returns the individual reminders for this event. 
	 * @param converttranslations
	 * @param caldm
	 * @return
	 */
	public List<Reminder> getIndividualReminders(ConvertTranslations converttranslations, CalendarEventStore caldm) {
		return getReminders(converttranslations, caldm, true);
	}

	/**
	 * Caches and returns the reminders for this event. 
	 * @param converttranslations
	 * @param caldm
	 * @return
	 */
	public List<Reminder> getReminders(ConvertTranslations converttranslations, CalendarEventStore caldm) {
		return getReminders(converttranslations, caldm, false);
	}

	/**
	 * Caches and returns the reminders for this event. 
	 * @param converttranslations
	 * @param caldm
	 * @param individualOnly
	 * @return
	 */
	public List<Reminder> getReminders(ConvertTranslations converttranslations, CalendarEventStore caldm, boolean individualOnly) {
		if (useGCReminders && !individualOnly) {
			Calendar calendar = caldm.getCalendarOf(this);
			if (calendar != null) {
				return getGoogleDefaultReminders(calendar);
			}
		}
		
		if (this._cachedReminders == null) {
			synchronized(this) {
				if (this._cachedReminders == null) {
					if (this.isMacEvent()) {
						this._cachedReminders = this.loadAndroidReminders(converttranslations, caldm);
					} else if (this.getPk() > 0) {
						this._cachedReminders = Database.getInstance().selectWhere(Reminder.class, "fkEvent="+this.getPk(), null);
					} else {
						this._cachedReminders = new ArrayList<Reminder>();
					}
				}
			}
		}
		return this._cachedReminders;
	}
	
	/**
	 * Loads the reminder default settings of a Google calendar as standard reminders for this event.
	 * @param calendar
	 * @return
	 */
	private List<Reminder> getGoogleDefaultReminders(Calendar calendar) {
		List<GoogleCalendarDefaultReminder> gcdr = calendar.get_googleCalendarDefaultReminders();
		List<Reminder> lr = new ArrayList<Reminder>(gcdr.size());
		for (GoogleCalendarDefaultReminder googleCalendarDefaultReminder : gcdr) {
			lr.add(googleCalendarDefaultReminder.getAsReminder());
		}
		return lr;
	}

	private boolean isHasRemindersOfType(final BaseReminder.ReminderMethod method, final ConvertTranslations converttranslations, CalendarDataManager caldm) {
		if (!this.isHasReminders())
			return false;
		for (Reminder reminder : this.getReminders(converttranslations, caldm)) {
			if (reminder.getMethod() == method)
				return true;
		}
		return false;
	}
	

	
	public List<Reminder> loadAndroidReminders(ConvertTranslations converttranslations, CalendarEventStore caldmar) {

		return new ArrayList<Reminder>();

	}

	/**
	 * Adds a new attendee for this event and assigns it the correct event ID.
	 * @param attendee Attendee to be added.
	 * @param converttranslations Conversion
	 * @param caldm Data manager
	 */
	public void addAttendee(Attendee attendee, ConvertTranslations converttranslations, CalendarDataManager caldm) {
		getAttendees(converttranslations, caldm).add(attendee);
		attendee.setFkEvent(this.getPk());
		this.clearHasRealAttendeesCache();
	}
	
	private void clearHasRealAttendeesCache() {
		this._cachedHasRealAttendees = null;
	}

	/**
	 * Adds a new reminder for this event and assigns it the correct event ID.
	 * @param reminder Reminder to be added.
	 * @param converttranslations Conversion
	 * @param caldm Data manager
	 */
	public void addReminder(Reminder reminder, ConvertTranslations converttranslations, CalendarDataManager caldm) {
		getIndividualReminders(converttranslations, caldm).add(reminder);
		reminder.setFkEvent(this.getPk());
	}
	
	/**
	 * Deletes a reminder from this event.
	 * @param reminder
	 */
	public void deleteReminder(Reminder reminder) {
		Database.getInstance().deleteEntity(reminder);
		if (this._cachedReminders != null) {
			this._cachedReminders.remove(reminder);
		}
	}

	/**
	 * Deletes an attendee from this event.
	 * @param attendee
	 */
	public void deleteAttendee(Attendee attendee) {
		Database.getInstance().deleteEntity(attendee);
		if (this._cachedAttendees != null) {
			this._cachedAttendees.remove(attendee);
		}
	}
	
	/**
	 * Caches and returns the attendees for this event. 
	 * @param converttranslations
	 * @param caldm 
	 * @return Attendee array list.
	 */
	public List<Attendee> getAttendees(ConvertTranslations converttranslations, CalendarEventStore caldm) {
		if (this._cachedAttendees == null) {
			if (this.isMacEvent()) {
				this._cachedAttendees = this.loadAndroidAttendees(converttranslations, caldm);
			} else if (this.getPk() > 0) {
				this._cachedAttendees = Database.getInstance().selectWhere(Attendee.class, "fkEvent="+this.getPk(), null);
			} else {
				this._cachedAttendees = new ArrayList<Attendee>();
			}
		}
		return this._cachedAttendees;
	}	

	/**
	 * Adds a new attachment for this event and assigns it the correct event ID.
	 * @param attachment Attachment to be added.
	 */
	public void addAttachment(Attachment attachment) {
		getAttachments().add(attachment);
		attachment.setFkEvent(this.getPk());
	}

	/**
	 * Deletes an attachment from this event.
	 * @param attachment attachment
	 */
	public void deleteAttachment(Attachment attachment) {
		Database.getInstance().deleteEntity(attachment);
		if (this._cachedAttachments != null) {
			this._cachedAttachments.remove(attachment);
		}
	}

	/**
	 * Caches and returns the attachments for this event.
	 * @return Attachment array list.
	 */
	public List<Attachment> getAttachments() {
		if (this._cachedAttachments == null) {
			if (this.isMacEvent()) {
				this._cachedAttachments = new ArrayList<Attachment>();
			} else {
				this._cachedAttachments = Database.getInstance().selectWhere(Attachment.class, "fkEvent="+this.getPk()+" AND deleted=FALSE", null);
			}
		}
		return this._cachedAttachments;
	}
	
	/**
	 * Returns all attachments of this event, including deleted ones.
	 */
	public List<Attachment> get_AttachmentsIncludingDeleted() {
		if (this.getPk() > 0) {
			return Database.getInstance().selectWhere(Attachment.class, "fkEvent="+this.getPk(), null);			
		} else {
			return getAttachments();
		}
	}
	
	/**
	 * Deletes attachments from the database.
	 */
	public void clearAttachmentsFromDB() {
		if (this.getPk() > 0) {
			Database.getInstance().deleteWhere("fkEvent="+this.getPk(), Attachment.class, null);
		}
	}	
	
	/**
	 * Returns the email address of the organizer. If there is a display name, this is returned instead. 
	 * @param converttranslations Conversion
	 * @param caldm Data manager
	 * @return String with email address.
	 */
	public String getOrganizer(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		String s = null;
		for (Attendee attendee : this.getAttendees(converttranslations, caldm)) {
			if (attendee.getRelation() == Attendee.RelationType.ORGANIZER && !StringUtils.endsWith(attendee.getEmail(), "@group.calendar.google.com")) {
				if (!StringUtils.isBlank(attendee.getValue())) {
					s = attendee.getValue();
				} else {
					s = attendee.getEmail();
				}
			}
		}
		return s;
	}
	
	public List<Attendee> loadAndroidAttendees(ConvertTranslations converttranslations, CalendarEventStore caldmar) {
	
		return new ArrayList<Attendee>();
	}

	/**
	 * Returns the cached attendees of this event.
	 * @return cached attendees
	 */
	public List<Attendee> get_cachedAttendees() {
		return _cachedAttendees;
	}

	/**
	 * Manually sets the attendees for this event.
	 * @param cachedAttendees
	 */
	public void set_cachedAttendees(List<Attendee> cachedAttendees) {
		this._cachedAttendees = cachedAttendees;
		this.clearHasRealAttendeesCache();
	}

	/**
	 * Returns the cached attachments of this event.
	 * @return cached attachments
	 */
	public List<Attachment> get_cachedAttachments() {
		return _cachedAttachments;
	}

	/**
	 * Manually sets the attachments for this event.
	 * @param cachedAttachments 
	 */
	public void set_cachedAttachments(List<Attachment> cachedAttachments) {
		this._cachedAttachments = cachedAttachments;
	}

	/**
	 * Returns the cached reminders of this event.
	 * @return cached reminders
	 */
	public List<Reminder> get_cachedReminders() {
		return _cachedReminders;
	}

	/**
	 * Manually sets the reminders for this event.
	 * @param cachedReminders
	 */
	public void set_cachedReminders(List<Reminder> cachedReminders) {
		this._cachedReminders = cachedReminders;
	}
	
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
		this._cachedDisplayComment = null;
	}
	
    public boolean isDeleted() {
        return this.deleted;
    }
    
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getFkCalendar() {
        return this.fkCalendar;
    }
    
    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }
    
    public int getFkOrigEvent() {
        return this.fkOrigEvent;
    }
    
    public void setFkOrigEvent(int fkOrigEvent) {
        this.fkOrigEvent = fkOrigEvent;
    }
    
    public String getLocation() {
        return this.location;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    public boolean isNeedsUpload() {
        return this.needsUpload;
    }
    
    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
    }
    
    public Date getOrigStartTime() {
        return this.origStartTime;
    }
    
    public void setOrigStartTime(Date origStartTime) {
        this.origStartTime = origStartTime;
    }
    
    public String getRecurrence() {
        return this.recurrence;
    }
    
    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setTitle(String title) {
        this.title = title;
        this._cachedDisplayTitle = null;
    }
    
    public SimpleEvent.VisibilityType getVisibility() {
        return this.visibility;
    }
    
    public void setVisibility(SimpleEvent.VisibilityType visibility) {
        this.visibility = visibility;
    }
    
    public SimpleEvent.TransparencyType getTransparency() {
        return this.transparency;
    }
    
    public void setTransparency(SimpleEvent.TransparencyType transparency) {
        this.transparency = transparency;
    }
    
    public boolean isUploadError() {
        return this.uploadError;
    }
    
    public void setUploadError(boolean uploadError) {
        this.uploadError = uploadError;
    }
    
    public String getWeblink() {
        return this.weblink;
    }
    
    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }
    
    public String getWebtype() {
        return this.webtype;
    }
    
    public void setWebtype(String webtype) {
        this.webtype = webtype;
    }
    
    public boolean isAllday() {
        return this.allday;
    }
    
    public void setAllday(boolean allday) {
        this.allday = allday;
    }
    
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the start time of this event.
	 * @return
	 */
	public Date getStartTime() {
			return startTime;
	}

	/**
	 * Sets the start date/time.
	 * @param startTime
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;		
	}

    /**
     * Cached title.
     */
    @Transient
    private String _cachedDisplayTitle = null;
    
    private static PrileLiaHelper _preparedAlldayLayout = null;
    private static int _preparedAlldayLayoutId = 0;
    private static float _cachedRowHeightTextSize = 0;
    private static int _cachedRowHeightHeight = 0;

    @Transient
    private Boolean _cachedHasRealAttendees;

    /**
     * Returns the title to be displayed by the desktop for the given day. 
     * @return Title, with the start time prepended for overnight events.
     */
    public String getDisplayTitle(CalendarDataManager caldm, Date day) {
    	return addOvernightEventTime(caldm, day, getDisplayTitle(caldm));
    }
        	    
    
    public String addOvernightEventTime(final CalendarDataManager caldm, final Date day, final String title) {
    	String s = title;
        if (PrileLiaHelper.overnightBar && !isAllday() && CalendarDataManager.isOvernightEvent(this) && day != null) {
            if (startTime != null) {
            	long r = (this.startTime.getTime() - day.getTime()) / 1000;
				if (r >= 0 && r < 86400) {
    	            // this is an overnight event for the day in question, so we display the time
    	    		DateFormat dt = CalendarEventStore.createTimeFormat(caldm.getTimeZone());
    	    		s = "(" + dt.format(this.startTime) + ") "+s;
				}
            }
        }
        return s;
    }

    /**
     * Returns the title to be displayed by the desktop for the given day, with bidi handling. 
     * @return Title, with the start time prepended for overnight events.
     */
    public String getDisplayTitleWithRTL(CalendarDataManager caldm, Date day) {
    	return addOvernightEventTime(caldm, day, getDisplayTitleWithRTL(caldm));
    }

    /**
     * Returns the title to be displayed by the desktop. 
     * @param caldm Data manager.
     * @return Title without tags, with the age for yearly all-day events if enabled.
     */
    @Override
    public String getDisplayTitle(CalendarDataManager caldm) {
    	if (this._cachedDisplayTitle != null)
    		return this._cachedDisplayTitle;

    	String s = getTitle();
    	s = s == null ? "" : s;
    	s = StringUtils.replace(s, "&gt;", ">");
		s = StringUtils.replace(s, "&lt;", "<");

		if (EventDisplayHelper.isTaskFeatureEnabled()) {
			if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloating", true)) {
      			s = EventDisplayHelper.stripFloatingMarker(s);
            }
			s = EventDisplayHelper.stripSpaceMarker(s);
      		s = EventDisplayHelper.stripCompletedMarker(s);
      	}
      	
        if (PropertyUtils.getBooleanPropertyOrDefault("gencountdownev", false)) {
    		s = EventDisplayHelper.stripDoneMarkers(s);
        }

      	boolean displayage = PropertyUtils.getBooleanPropertyOrDefault("displayage", false);
      	if (caldm != null && displayage && this.isAllday() && !PropertyUtils.getIntegerSetProperty("displayagecalendars", "").contains(this.getFkCalendar())) {
      		ParsedRecurrence recurrence = this.get_parsedRecurrence();
      		if (recurrence == null && !StringUtils.isBlank(this.getRecurrence()) && this.getRecurrence().contains("YEARLY")) {
      			IcalRecurrenceParser iicalRecurrenceParser = new IcalRecurrenceParser();
      			try {
					recurrence = iicalRecurrenceParser.parse(this.getRecurrence(), caldm, this.getStartTime(), this.getEndTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
      		}
      		
      		if (recurrence != null && recurrence.getFreq() == RecurrenceFreqType.YEARLY && recurrence.getInterval() <= 1) {
      			Date start = this.getStartTime();
      			java.util.Calendar calendar = new GregorianCalendar();
      			
      			TimeZone tz = null;
      			String rtzs = recurrence.getStartTz();
      			if (rtzs != null) {
      				tz = LabeledPart.parseTimeZone(rtzs);
      			}
      			if (tz == null) {
      				tz = TimeZone.getDefault();
      			}
      			
      			if (tz != null) {
      	      		if (start != null) {
      	      			calendar.setTimeZone(tz);
      	      			calendar.setTime(start);
      	      			
      	      			int year1 = calendar.get(java.util.Calendar.YEAR);
      	      			
      	      			start = recurrence.getStartDateTime();
      	      			
      	      			if (start == null) {
      	      				start = this.getStartTime();
      	      			}
      	      			
      	      			calendar.setTime(start);
      	      			int year2 = calendar.get(java.util.Calendar.YEAR);
      	                  
      	      			int year = year1-year2;
      	      			if (year > 0)
      	      				s += " ("+year+")";
      	      		}
      			}
      		}
      	}
      	
      	s = s.trim();
      	// without a data manager the age cannot be added, so such a title is not cached
      	if (caldm != null || !displayage) {
      		this._cachedDisplayTitle = s;
      	}
      	
      	return s;
    }

    /**
     * title for history - without tags.
     * @return
     */
	public String getHistoryTitle() {
    	String s = getTitle();
    	s = s == null ? "" : s;

		if (EventDisplayHelper.isTaskFeatureEnabled()) {
			if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloating", true)) {
      			s = EventDisplayHelper.stripFloatingMarker(s);
            }
			s = EventDisplayHelper.stripSpaceMarker(s);
      		s = EventDisplayHelper.stripCompletedMarker(s);
      	}
      	
      	s = s.trim();
      	return s;
	}

    /**
     * Returns the title to be displayed by the desktop, with bidi handling if enabled. 
     * @param caldm Data manager.
     * @return Display title.
     */
    public String getDisplayTitleWithRTL(CalendarDataManager caldm) {
      	if (PropertyUtils.getBooleanPropertyOrDefault("usebidi", false)) {
      		return ContactTextUtils.fixBidiText(getDisplayTitle(caldm));
      	} else {
      		return getDisplayTitle(caldm);
      	}
    }

	public String getLocationWithRTL() {
      	if (PropertyUtils.getBooleanPropertyOrDefault("usebidi", false)) {
      		return ContactTextUtils.fixBidiText(getLocation());
      	} else {
      		return getLocation();
      	}
    }

	public String getDisplayCommentWithRTL() {
      	if (PropertyUtils.getBooleanPropertyOrDefault("usebidi", false)) {
      		return ContactTextUtils.fixBidiText(getDisplayComment());
      	} else {
      		return getDisplayComment();
      	}
    }

    /**
     * Returns the title string with the date range of multi-day all-day events and the day number, if enabled.
     * @param selday The selected date/day.
     * @return String to display.
     */
    public String getTitleText(CalendarDataManager caldm, ConvertTranslations converttranslations, Date selday, boolean firstEvent, boolean lastEvent) {
    	String s = getDisplayTitleWithRTL(caldm, selday);
    	if (firstEvent && this.isAllday() && selday != null && getEndTime().after(caldm.addDays(1, getStartTime()))) {
			DateFormat startformat = caldm.getShortDateFormat();
			String startdate = startformat.format(getStartTime());
	        if (lastEvent) {
	        	s = s+" ("+startdate+"-";
	        } else {
	        	s = s+" ("+ConvertTranslations.intToString(2131100923)+" "+startdate+")";
	        }
		}
		if (lastEvent && this.isAllday() && selday != null && getEndTime().after(caldm.addDays(1, getStartTime()))) {
			Date enddate1 = getEndTime();
			Date enddate2 = new Date(enddate1.getTime()-1000);
			if (enddate2.before(getStartTime()))
				enddate2 = getStartTime();
			
			DateFormat startformat = caldm.getShortDateFormat();
			String startdate = startformat.format(enddate2);
			if (firstEvent) {
				s = s + startdate+")";
			} else {
				s = s+" ("+ConvertTranslations.intToString(2131101129)+" "+startdate+")";
			}
		}
		if (this.startTime != null && this.endTime != null && selday != null) {
			if (this.endTime.getTime()-this.startTime.getTime() > 86400*1000L) {
				if (PropertyUtils.getBooleanPropertyOrDefault("agendanumberofday", false)) {
					if (this.allday || PropertyUtils.getBooleanPropertyOrDefault("agendanumberofdaytimed", false)) {
						Date startdate = caldm.adjustDate(this.startTime);
						Date enddate = endTime.after(startdate) ? new Date(endTime.getTime()-1) : endTime;
						s = s + " ("+(caldm.daysBetween(startdate, selday)+1)+"/"+(caldm.daysBetween(startdate, caldm.adjustDate(enddate))+1)+")";
					}
				}
			}
		}
        return s;
    }
	
	public boolean isHasTasksInEvents() {
		return (PropertyUtils.getBooleanPropertyOrDefault("tasksinevents", true) && (StringUtils.contains(comment, "\n[ ]") || StringUtils.contains(comment, "\n[x]") || StringUtils.startsWith(comment, "[ ]") || StringUtils.startsWith(comment, "[x]")));
	}

	public List<Attachment> get_removedAttachments() {
		return _removedAttachments;
	}

	@Override
	public boolean isAlldayOrTask() {
		return this.isAllday();
	}

	@Override
	public Date getDate(TimeZone timezone) {
		return getStartTime();
	}

	@Override
	public long getDuration() {
		Date start = getStartTime();
		Date end = getEndTime();
		if (start != null && end != null) {
			return end.getTime() - start.getTime();
		}
		return 0;
	}
	
	/**
	 * Returns the popup reminders for this event.
	 * @return List of dates or null.
	 */
	public List<Date> getPopupReminderTimes(CalendarDataManager caldm) {
		List<Reminder> reminders = getReminders(new ConvertTranslations(), caldm);
		if (reminders != null && reminders.size() > 0) {
			List<Date> popupreminders = new ArrayList<Date>();
			for (Reminder reminder : reminders) {
				if (reminder.getMethod() == BaseReminder.ReminderMethod.POPUP) {
					Date starttime = getStartTime();
					Date date = reminder.getReminderDate(starttime, this.allday, caldm);
					popupreminders.add(date);
				}
			}
			return popupreminders;
		}
		
		return null;
	}

	public void preloadFlags(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		this.isHasRealAttendees(converttranslations, caldm);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}

	/**
	 * Returns the Android ID.
	 * @return
	 */
	public String get_androidId() {
		return _androidId;
	}

	/**
	 * Sets the Android ID.
	 * @param androidId
	 */
	public void set_androidId(String androidId) {
		this._androidId = androidId;
	}

	/**
	 * Returns the Android calendar ID.
	 * @return Calendar ID.
	 */
	public String get_androidCalendarId() {
		return _androidCalendarId;
	}

	/**
	 * Sets the Android calendar ID.
	 * @param androidCalendarId
	 */
	public void set_androidCalendarId(String androidCalendarId) {
		this._androidCalendarId = androidCalendarId;
	}
	

	/**
	 * Returns the intent pk for this event for opening it in the event page.
	 * @param account
	 * @param calendar
	 * @return
	 */
	public String getIntentPk(Account account, Calendar calendar) {
		if (this.get_androidId() != null) {
			return "a://"+account.getPk()+"/"+calendar.getIdurl()+"/"+this.get_androidId()+(this.getStartTime() != null ? ("/"+this.getStartTime().getTime()) : "")+"";
		} else if (this.get_contactId() != null) {
			return "c://"+this.get_contactId()+"/"+calendar.getPk();
		} else {
			return "g://"+account.getPk()+"/"+this.getPk()+(this.getStartTime() != null ? ("/"+this.getStartTime().getTime()) : "")+"";
		}
	}

	/**
	 * Returns true if this event has an Android ID.
	 * @return True for Mac events.
	 */
	public boolean isMacEvent() {
		return this._androidId != null;
	}

	/**
	 * Sync ID.
	 * @param syncId
	 */
	public void set_syncId(String syncId) {
		this._syncId = syncId;
	}

	/**
	 * @return Sync ID.
	 */
	public String get_syncId() {
		return _syncId;
	}

	/**
	 * Returns the icon URL for this event.
	 * @return Icon URL.
	 */
	public String getIconURL(CalendarDataManager caldm) {
		String iconlink = this.weblink;
		if (iconlink == null && PropertyUtils.getBooleanPropertyOrDefault("eventscompleteable", false) && (PropertyUtils.getIntegerProperty("displaycompletedevents", 1) == 4 && EventDisplayHelper.hasCompletedMarker(this.getTitle()))) {
			iconlink = PropertyUtils.getPropertyOrDefault("displaycompletedeventsicon", "http://www.app.example/icons/CheckGreen.png");
		}
		if (iconlink == null && caldm != null && EventDisplayHelper.isFreeEvent(this, caldm.getCalendarOf(this)) && (PropertyUtils.getIntegerProperty("freeeventdisplay", 0) == 3)) {
			iconlink = PropertyUtils.getPropertyOrDefault("displayfreeeventsicon", "http://www.app.example/icons/GreenButton.png");
		}
		// icon for the whole calendar
		if (iconlink == null && caldm != null) {
			Calendar cal = caldm.getCalendarOf(this);
			if (cal != null) {
				iconlink = cal.getIconurl();
			}
		}

        // keywords may replace the icon URL in the array
        String[] iconHolder = new String[1];
        iconHolder[0] = iconlink;
        KeywordParametersCollector collector = new KeywordParametersCollector(this, iconHolder);
        KeywordRegistry.INSTANCE.forEachMatch(KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON.ordinal(), this, collector);
        iconlink = iconHolder[0];

		return iconlink;
	}

	public boolean isHasReminders() {
		return this.hasReminders;
	}

	public void setHasReminders(boolean hasreminders) {
		this.hasReminders = hasreminders;
	}

	public boolean isHasAttendees() {
		return this.hasAttendees;
	}

	public void setHasAttendees(boolean hasAttendees) {
		this.hasAttendees = hasAttendees;
		this.clearHasRealAttendeesCache();
	}

	public boolean isDisplayClockReminderIcon(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		return isHasReminders();
	}
	
	public boolean isPrileLiaSMSInstalledAndHasSMSNotifications(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		return false;
	}

	public boolean isHasCustomerNotifications() {
		return hasCustomerNotifications;
	}

	public void setHasCustomerNotifications(boolean hasCustomerNotifications) {
		this.hasCustomerNotifications = hasCustomerNotifications;
	}

	public Integer individualColor() {
		if (this.comment != null && this.comment.indexOf("[color:") >= 0) {
			int i = this.comment.indexOf("[color:");
			int j = this.comment.indexOf("]", i);
			
			if (i >= 0 && j >= 0 && j-i-7 == 6) {
				String co = this.comment.substring(i+7, j);
				try {
            		return UiUtils.parseHexColor("#"+co.toUpperCase());
				} catch (NumberFormatException e) {
				}
			}
		}
		return null;
	}
	
	public void setIndividualColor(Integer color) {
		if (this.comment != null && this.comment.indexOf("[color:") >= 0) {
			int i = this.comment.indexOf("[color:");
			int j = this.comment.indexOf("]", i);
			
			if (i >= 0 && j >= 0 && j-i-7 == 6) {
				this.setComment(this.comment.substring(0, i)+this.comment.substring(j+1));
			}
		}
		
		if (color != null) {
			if (this.comment == null) {
				this.comment = "";
			}
			
			this.setComment(this.comment+String.format("[color:%02x%02x%02x]", UiUtils.red(color), UiUtils.green(color), color & 0xff));
		}
	}

	public boolean isHasComment() {
		if (StringUtils.isEmpty(this.comment)) {
			return false;
		}
		return !StringUtils.isBlank(ContactTextUtils.stripBracketTag("color", this.comment).trim());
	}

	public boolean isHasCommentWithoutEventTasks() {
		String commentWithoutEventTasks = getCommentWithoutEventTasks(this.comment);
		if (StringUtils.isBlank(commentWithoutEventTasks)) {
			return false;
		}
		return !StringUtils.isBlank(ContactTextUtils.stripBracketTag("color", commentWithoutEventTasks).trim());
	}

	public Boolean get_cachedHasRealAttendees() {
		return _cachedHasRealAttendees;
	}

	public void set_cachedHasRealAttendees(Boolean cachedHasRealAttendees) {
		this._cachedHasRealAttendees = cachedHasRealAttendees;
	}

	/**
	 * Returns true if there are attendees other than the organizer.
	 */
	public boolean isHasRealAttendees(ConvertTranslations converttranslations, CalendarDataManager caldm) {
		if (this._cachedHasRealAttendees != null) {
			return this._cachedHasRealAttendees;
		}
		if (this.isMacEvent()) {
			boolean found = false;
			for (Attendee attendee : this.getAttendees(converttranslations, caldm)) {
				if (attendee.getRelation() != Attendee.RelationType.ORGANIZER) {
					found = true;
					break;
				}
			}
			this._cachedHasRealAttendees = found;
			return found;
		}
		return this.hasAttendees;
	}

	public String getFkOrigEventID() {
		return fkOrigEventID;
	}

	public void setFkOrigEventID(String fkOrigEventID) {
		this.fkOrigEventID = fkOrigEventID;
	}

	public boolean isRecurrenceException() {
		if ((this.getFkOrigEvent() == 0 && this.getFkOrigEventID() == null) || (this.origStartTime == null && this._androidId == null)) {
			return false;
		}
		return true;
	}
	
	public static String getDisplayCommentFromString(String comment) {
		String comment2 = StringUtils.trim(comment);
		
		if (comment2 != null && comment2.length() != 0) {
			if (comment2 != null && PropertyUtils.getBooleanPropertyOrDefault("proprietarycolors", false)) {
				comment2 = EventDisplayHelper.removeTaggedValues("color", comment2);
			}
		
			if (comment2 != null) {
				if (comment2.startsWith("<html>")) {
					comment2 = comment2.toString();
					comment2 = comment2.toString();
					comment2 = comment2.toString();
				}
				if (PropertyUtils.getBooleanPropertyOrDefault("editattachments", true)) {
					comment2 = comment2.replaceAll("content://[^ \\n]+", "");
					comment2 = comment2.replaceAll("file://[^ \\n]+", "");
				}

				comment2 = EventDisplayHelper.removeTaggedValues("Evernote", comment2);
				comment2 = EventDisplayHelper.removeTaggedValues("Linked Name", comment2);
				comment2 = EventDisplayHelper.removeTaggedValues("Linked Email", comment2);

				comment2 = StringUtils.trim(comment2);
			}
		}
		return comment2;
	}

    @Transient
	private String _cachedDisplayComment;
	/**
	 * @return Cached display comment. Also removes tags.
	 */
	public String getDisplayComment() {
		if (this._cachedDisplayComment != null) 
			return _cachedDisplayComment;
		
		_cachedDisplayComment = getDisplayCommentFromString(this.getComment());
		return _cachedDisplayComment;
	}	
    
	@Lob
	@Column(columnDefinition="clob")
	private String location;

	/**
	 * Returns true if we have a location for this event.
	 * @return
	 */
	public boolean isHasLocation() {
		return !StringUtils.isBlank(location);
	}

	/**
	 * Marks this event as completed.
	 * @param a True if the event was completed.
	 * @param caldm CalendarDataManager.
	 */
	public void setCompleted(boolean a, CalendarDataManager caldm) {
		if (PropertyUtils.getIntegerProperty("displaycompletedevents", 1) == 4) {
			// set the icon, except for Android calendars
	        Calendar cal = caldm.getCalendarOf(this);
	        if (cal.getCalendarType() != Calendar.CalendarType.ANDROID) {
				if (a) {
					this.setWeblink(PropertyUtils.getPropertyOrDefault("displaycompletedeventsicon", "http://www.app.example/icons/CheckGreen.png"));
					this.setWebtype("image/gif");
				} else {
					// only remove the icon if it is still the completed icon
					if (StringUtils.equals(PropertyUtils.getPropertyOrDefault("displaycompletedeventsicon", "http://www.app.example/icons/CheckGreen.png"), this.getWeblink())) {
						this.setWeblink(null);
						this.setWebtype(null);
					}
				}
	        }
		}
		this.title = StringUtils.defaultString(EventDisplayHelper.stripCompletedMarker(title))+(a ? " [C]" : "");
		
		if (a && PropertyUtils.getBooleanPropertyOrDefault("eventscompleteableremovereminders", false) && !PropertyUtils.getBooleanPropertyOrDefault("eventsfloating", true)) {
			// remove the reminders
			this.removeAllReminders();

			String intentPk = this.getIntentPk(caldm.getAccountOf(this), caldm.getCalendarOf(this));
			Database.getInstance().deleteWhereArgs("eventPk=?", SnoozedReminder.class, intentPk);
			Database.getInstance().save(new ReminderLog(ReminderLog.ReminderLogType.SNOOZE_REMOVE, intentPk, "(srm) Removed snoozed reminder", new Date(), null, 0));
			Database.getInstance().save(new ReminderLog(ReminderLog.ReminderLogType.SNOOZE_REMOVE, intentPk, "Removed completed snoozed reminders", new Date(), null, 0));
		}
	}

	/**
	 * sets the event as a countdown event.
	 * @param a
	 */
	public void setCountdown(boolean a) {
		this.title = StringUtils.defaultString(EventDisplayHelper.stripDoneMarkers(title))+(a ? " [D]" : "");
	}

	/**
	 * sets the event as a countdown event with a number of days.
	 * @param a
	 */
	public void setCountdown(boolean a, int days) {
		if (days == 0) {
			setCountdown(a);
		} else {
			this.title = StringUtils.defaultString(EventDisplayHelper.stripDoneMarkers(title))+(a ? " [D:"+days+"]" : "");
		}
	}
	
	/**
	 * sets the event as a floating time.
	 * @param a
	 */
	public void setFloating(boolean a) {
		this.title = StringUtils.defaultString(EventDisplayHelper.stripFloatingMarker(title))+(a ? " [F]" : "");
	}

	/**
	 * Marks this event as completable.
	 * @param a True if the event shall be completeable.
	 */
	public void setCompletable(boolean a) {
		if (!EventDisplayHelper.hasCompletedMarker(this.getTitle())) {
			this.title = StringUtils.defaultString(EventDisplayHelper.stripSpaceMarker(title))+(a ? " [ ]" : "");
		}
	}

	/**
	 * checks whether the event is completable.
	 * @return
	 */
	public boolean isCompletable() {
		return StringUtils.contains(title, "[ ]") || EventDisplayHelper.hasCompletedMarker(this.title);
	}
	
    public String get_contactId() {
        return _contactId;
    }

	public void set_contactId(String contactId) {
        this._contactId = contactId;
    }

    /**
     * Returns true for contact events.
     */
    public boolean isContact() {
        return this._contactId != null;
    }
    


	/**
	 * Checks whether this is the same as the other event.
	 * 
	 * @param event2 Is the event the same?
	 */
	public boolean isSameAsEvent(SimpleEvent event2) {
		if ((this.getPk() >= 0 && this.getPk() == event2.getPk()) ||
				(this.getPk() < 0 && event2.getPk() < 0 &&
				StringUtils.equals(this.get_androidId(), event2.get_androidId())) ||
				(this.getFkOrigEvent() > 0 && this.getFkOrigEvent() == event2.getPk())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks whether the event title contains right-to-left text.
	 * @return true if the title is mixed or right-to-left.
	 */
	public boolean isRtoLLanguage() {
		if (this.title == null) 
			return false;
		Bidi bi = new Bidi(this.title, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		return bi.isMixed() || bi.isRightToLeft();
	}

	public void removeReminder(Reminder reminder) {
		if (this._removedReminders == null) {
			_removedReminders = new ArrayList<Reminder>();
		}
		this._removedReminders.add(reminder);
		if (this._cachedReminders != null) {
			this._cachedReminders.remove(reminder);
		}
	}
	
	public void removeAllReminders() {
		if (this.getPk() > 0) {
			Database.getInstance().deleteWhere("fkEvent=?", Reminder.class, Collections.singletonList(this.getPk()));
		}
		this._cachedReminders = new ArrayList<Reminder>();
	}
	
	
  @Override
    public int getPk() {
        return pk;
    }
    
    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

	public void removeAttendee(Attendee attendee) {
		if (this._removedAttendees == null) {
			this._removedAttendees = new ArrayList<Attendee>();
		}
    	this._removedAttendees.add(attendee);
    	this._cachedAttendees.remove(attendee);
    	this.clearHasRealAttendeesCache();
    }

	public void removeAttachment(Attachment attachment) {
    	if (this._removedAttachments == null) {
    		this._removedAttachments = new ArrayList<Attachment>();
    	}
		this._removedAttachments.add(attachment);
		this._cachedAttachments.remove(attachment);
	}
	
	/**
	 * Returns true if the event is a multi-day event that lasts multiple calendar sheets.
	 * @param caldm Data manager.
	 * @return True for multi day event.
	 */
    public boolean isMultiday(CalendarDataManager caldm) {
      	java.util.Calendar cal = caldm.getCalendar();
      	cal.setTime(this.getStartTime());
      	int day1 = cal.get(java.util.Calendar.DAY_OF_YEAR);
      	int year1 = cal.get(java.util.Calendar.YEAR);

		Date end = getEndTime();
		if (this.isAllday() && end.after(startTime)) {
			end = new Date(end.getTime()-1);
		}
		cal.setTime(end);
      	int day2 = cal.get(java.util.Calendar.DAY_OF_YEAR);
      	int year2 = cal.get(java.util.Calendar.YEAR);
      	return !(day1 == day2 && year1 == year2);
    }

    /**
     * @return Duration in seconds.
     */
	public long getDurationInMinutes() {
		if (this.getStartTime() != null && this.getEndTime() != null)
			return (this.getEndTime().getTime()-this.getStartTime().getTime())/1000;
		return 0;
	}

	public void set_contactLabel(String label) {
		this._contactLabel = label;
	}
	
	public String get_contactLabel() {
		return this._contactLabel;
	}

	/**
	 * Saves the event tasks from the flag list into the comment. Note that this will not write to the database.
	 * @param newflags New event tasks.
	 */
	public void saveEventTasksIntoComment(List<LabeledFlag> newflags) {
		if (newflags.size() == 0)
			return;
		
		StringBuilder s = new StringBuilder();
		for (LabeledFlag eventTask : newflags) {
			if (!StringUtils.isBlank(eventTask.label)) {
				s.append("["+(eventTask.enabled ? "x" : " ")+"] "+StringUtils.defaultString(eventTask.label))
					.append("\n");
			}
		}
		String comment = StringUtils.defaultString(this.getComment()).trim();
		
		if (comment.length() > 0 && s.length() > 0) {
			comment += "\n";
		}
		
		this.setComment(comment+s.toString());
	}

	public boolean isUnmodifiedCustomOccurrence() {
		if (this.getFkOrigEvent() > 0 && this.getOrigStartTime() == null) {
			return true;
		}
		return false;
	}
	
	public boolean isCustomOccurrence(CalendarDataManager caldm) {
		if (!(this.getFkOrigEvent() != 0 || this.getFkOrigEventID() != null)) {
			return false;
		}
		try {
			Event orig = caldm.findOriginalEvent(this, caldm.getCalendarOf(this), caldm.getAccountOf(this));
			if (orig != null && orig.isRecurring() && orig.get_parsedRecurrence() != null) {
				return orig.get_parsedRecurrence().getFreq() == RecurrenceFreqType.CUSTOM;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}	


	public boolean isUnsavedNew() {
		return this.getPk() <= 0 && this._androidId == null;
	}

	/**
	 * True if the comment of this event contains attachment URIs.
	 * @return
	 */
	public boolean isHasAttachments() {
		return ContactTextUtils.hasLocalUri(this.comment);
	}

	/**
	 * Returns the attachment URIs from the comment of this event.
	 * @return
	 */
	public List<URI> getAttachmentURIs() {
		return ContactTextUtils.extractLocalUris(this.comment);
	}

	/**
	 * Returns the cached original internal start time of this event.
	 * @return
	 */
	public Date get_origInternalStartTime() {
		return _origInternalStartTime;
	}

	/**
	 * Sets the cached original internal start time of this event.
	 * @param origInternalStartTime
	 */
	public void set_origInternalStartTime(Date origInternalStartTime) {
		this._origInternalStartTime = origInternalStartTime;
	}

	/**
	 * Returns the Mac URL of this event.
	 * @return
	 */
	public String get_macURL() {
		return _macURL;
	}

	/**
	 * Sets the Mac URL of this event.
	 * @param url
	 */
	public void set_macURL(String url) {
		this._macURL = url;
	}

	public boolean isDraggable() {
		return true;
	}

	public boolean isSelectable() {
		return true;
	}

	public DragPreview createDragDropContainer() {
		return new DefaultDragPreview();
	}

	/**
	 * ID of the event color.
	 * @return
	 */
	public String getEventColorIndex() {
		return eventColorIndex;
	}

	/**
	 * ID of the event color.
	 * @param eventColorIndex
	 */
	public void setEventColorIndex(String eventColorIndex) {
		this.eventColorIndex = eventColorIndex;
	}

	/**
	 * User-defined event color.
	 * @return Color or null.
	 */
	public Integer get_eventColor() {
		return _eventColor;
	}

	/**
	 * User-defined event color.
	 * @param eventColor Color or null.
	 */
	public void set_eventColor(Integer eventColor) {
		this._eventColor = eventColor;
	}

	/**
	 * Event status.
	 * @return Status or null.
	 */
	public SimpleEvent.EventStatusType get_eventStatus() {
		return _eventStatus;
	}

	/**
	 * Event status.
	 * @param eventStatus Status or null.
	 */
	public void set_eventStatus(SimpleEvent.EventStatusType eventStatus) {
		this._eventStatus = eventStatus;
	}

	/**
	 * Google event feature: using the Google Calendar default reminders.
	 * @return
	 */
	public boolean isUseGCReminders() {
		return useGCReminders;
	}

	/**
	 * Google event feature: using the Google Calendar default reminders.
	 * @param useGCReminders
	 */
	public void setUseGCReminders(boolean useGCReminders) {
		this.useGCReminders = useGCReminders;
	}

	public int get_selfAttendeeStatus() {
		return _selfAttendeeStatus;
	}

	public void set_selfAttendeeStatus(int selfAttendeeStatus) {
		this._selfAttendeeStatus = selfAttendeeStatus;
	}

	public List<Reminder> get_removedReminders() {
		return _removedReminders;
	}

	public List<Attendee> get_removedAttendees() {
		return _removedAttendees;
	}

	public boolean isDeclinedByThisUser(final Calendar selfCalendar, final ConvertTranslations converttranslations, final CalendarDataManager caldm) {
		return isDeclinedByThisUser(selfCalendar, converttranslations, caldm, Attendee.StatusType.DECLINED);
	}

	public boolean isUnansweredByThisUser(final Calendar selfCalendar, final ConvertTranslations converttranslations, final CalendarDataManager caldm) {
		return isDeclinedByThisUser(selfCalendar, converttranslations, caldm, Attendee.StatusType.INVITED);
	}

	public boolean isDeclinedByThisUser(final Calendar selfCalendar, final ConvertTranslations converttranslations, final CalendarDataManager caldm, final Attendee.StatusType type) {
		if (isMacEvent()) {
			return _selfAttendeeStatus == type.getAndroidStatus();
		}
		
		if (isHasAttendees()) {
			List<String> selfEmails = null;
			List<Attendee> attendees = this.getAttendees(converttranslations, caldm);
			for (int i = 0; i < attendees.size(); i++) {
				Attendee attendee = (Attendee) attendees.get(i);
				
				if (attendee.getStatus() == type) {
					if (selfEmails == null)
						selfEmails = new ArrayList<String>();						
					selfEmails.add(attendee.getEmail());
				}
			}
			if (selfEmails != null) {
				String googleAccountEmail = caldm.getGoogleAccountEmail(selfCalendar);
				
				for (int i = 0; i < attendees.size(); i++) {
					Attendee attendee = (Attendee) attendees.get(i);
	
					if (attendee.getStatus() == type && attendee.isUserSelf(googleAccountEmail)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
    public boolean equals(Object obj) {
		if (obj instanceof SimpleEvent) {
			SimpleEvent e = (SimpleEvent)obj;
			if (this.getPk() > 0) {
				return this.getPk() == e.getPk() && this.is_countdownevent() == e.is_countdownevent();
			} else if (this.get_androidId() != null) {
				return this.get_androidId().equals(e.get_androidId()) && this.is_countdownevent() == e.is_countdownevent();
			}
		}
    	return super.equals(obj);
    }

	@Override
    public int hashCode() {
		if (this.getPk() > 0) {
			return Integer.hashCode(this.getPk());
		} else if (this.get_androidId() != null) {
			return this.get_androidId().hashCode();
		}
    	return super.hashCode();
    }

	/**
	 * True if the event is before the given time. Can be used for agenda events and reminders.
	 * @param allday True to compare only the start time.
	 * @return
	 */
	public boolean isEventFromThePast(boolean allday, Date currentDate, CalendarDataManager caldm) {
		if (allday) {
			return !this.getStartTime().after(currentDate);
		} else {
			if (this.isAllday()) {
				if (this.getEndTime().equals(this.getStartTime())) {
					if (this.getStartTime().after(currentDate)) {
						return false;
					} else if (new Date(this.getEndTime().getTime()+3600*1000*23).after(currentDate)) {
						return false;
					} else {
						return !caldm.addDays(1, getEndTime()).after(currentDate);
					}
				} else {
					return !this.getEndTime().after(currentDate);
				}
			} else {
				return !this.getEndTime().after(currentDate);
			}
		}
	}
	
	
	/**
	 * @return New list/instances. The caller is responsible for comparing them to previous ones, i.e. the event itself.
	 */
	public List<LabeledFlag> get_eventTasks() {
		List<LabeledFlag> tasks = new ArrayList<LabeledFlag>();
		
		if (!StringUtils.isBlank(this.comment)) {
			StringBuilder comment = new StringBuilder();
			
			java.util.StringTokenizer st = new java.util.StringTokenizer(this.comment, "\n", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				
				if (token.startsWith("[ ]") || token.startsWith("[x]")) {
					tasks.add(new LabeledFlag(token.startsWith("[x]"), StringUtils.trim(token.substring(3))));
				} else {
					comment.append(token).append("\n");
				}
			}

			if (comment.length() > 0)
				comment.deleteCharAt(comment.length()-1);
		}
		return tasks;
	}
	
	/**
	 * Removes all event tasks from the comment.
	 * @param comment The comment. 
	 */
	public String getCommentWithoutEventTasks(final String comment) {
		String newcomment = comment;
		if (!StringUtils.isBlank(newcomment)) {
			if (PropertyUtils.getBooleanPropertyOrDefault("tasksinevents", true) && newcomment.contains("[")) {
				StringBuilder newcommentbuilder = new StringBuilder();
				
				java.util.StringTokenizer st = new java.util.StringTokenizer(newcomment, "\n");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					
					if (token.startsWith("[ ]") || token.startsWith("[x]")) {
						
					} else {
						newcommentbuilder.append(token).append("\n");
					}
				}
	
				if (newcommentbuilder.length() > 0)
					newcommentbuilder.deleteCharAt(newcommentbuilder.length()-1);
				
				newcomment = newcommentbuilder.toString();
			}
		}
		return newcomment;
	}
	
	public String getCommentWithEmbeddedObjects() {
		if (this.getCustomerNotifications().size() == 0) {
			return this.getComment();
		} else {
			StringBuilder s = new StringBuilder(StringUtils.defaultString(this.getComment()));
			s.append("\n");
			for (CustomerNotification customerNotification : this.getCustomerNotifications()) {
				s.append(customerNotification.get_AsTagString());
			}
			return s.toString();
		}
	}

	public void setCommentAndParseEmbeddedObjects(String comment, CalendarDataManager calendarDataManager) {
		if (StringUtils.isBlank(comment)) {
			this.setComment(comment);
		} else {
			boolean customerNotificationsFound = false;
			this.clearCustomerNotifications();
			
			List<String> cn = ContactTextUtils.extractBracketTags("CN", comment);
			for (String tag : cn) {
				Calendar calendarOf = calendarDataManager.getCalendarOf(this);
				CustomerNotification customerNotification = CustomerNotification.buildFromString(tag, this, calendarOf, calendarDataManager.getAccountOfCalendar(calendarOf));
				this.addCustomerNotification(customerNotification);
				customerNotificationsFound = true;
			}
			
			comment = ContactTextUtils.stripBracketTag("CN", comment);
			
			if (customerNotificationsFound) {
				// remove trailing line breaks
				while (comment.endsWith("\n")) comment = comment.substring(0, comment.length()-1);
			}
			
			this.setComment(comment);
		}
	}
	
	public void saveEmbeddedObjects(com.prilelia.desktop.model.db.Account account, Calendar calendar) {
		this.saveCustomerNotifications(account, calendar);
	}
	
	public List<CustomerNotification> getCustomerNotifications() {
		if (this._cachedCustomerNotification == null) {
			this._cachedCustomerNotification = this.getPk() > 0 ? Database.getInstance().selectWhereArgs(CustomerNotification.class, "fkEvent=?", this.getPk()) : new ArrayList<CustomerNotification>();
		}
		return this._cachedCustomerNotification;
	}

	public void clearCustomerNotifications() {
		this._cachedCustomerNotification = new ArrayList<CustomerNotification>();
		this.hasCustomerNotifications = false;
	}

	public void addCustomerNotification(CustomerNotification customerNotification) {
		if (customerNotification != null) {
			this.getCustomerNotifications().add(customerNotification);
			this.setHasCustomerNotifications(true);
		}
	}
	
	public void removeCustomerNotification(CustomerNotification customerNotification) {
		List<CustomerNotification> notifications = this.getCustomerNotifications();
		notifications.remove(customerNotification);
		this.hasCustomerNotifications = notifications.size() > 0;
	}
	
	private void saveCustomerNotifications(Account account, Calendar calendar) {
		Database.getInstance().deleteWhereArgs("fkEvent=?", CustomerNotification.class, String.valueOf(this.getPk()));
		List<CustomerNotification> customerNotifications = this.getCustomerNotifications();
		for (Iterator<CustomerNotification> iterator = customerNotifications.iterator(); iterator.hasNext();) {
			CustomerNotification customerNotification = (CustomerNotification) iterator.next();
			customerNotification.setPk(0);
			customerNotification.setFkEvent(this.getPk());
			customerNotification.setEventPk(this.getIntentPk(account, calendar));
			Database.getInstance().save(customerNotification);
		}
		this.hasCustomerNotifications = customerNotifications.size() > 0;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Exchange categories.
	 * @return
	 */
	public String getExchangeCategories() {
		return exchangeCategories;
	}

	/**
	 * Exchange categories.
	 * @param exchangeCategories
	 */
	public void setExchangeCategories(String exchangeCategories) {
		this.exchangeCategories = exchangeCategories;
	}

	public boolean is_countdownevent() {
		return _countdownevent;
	}

	public void set_countdownevent(boolean countdownevent) {
		this._countdownevent = countdownevent;
	}


	public enum EventStatusType {
	    CANCELED(2),
	    CONFIRMED(1),
	    TENTATIVE(0);

	    private int eventStatus;
	    EventStatusType(int eventStatus) {
	        this.eventStatus = eventStatus;
	    }

	    public static SimpleEvent.EventStatusType fromAndroidID(int androidId) {
	        for (SimpleEvent.EventStatusType eventStatusType: values()) {
	            if (eventStatusType.getEventStatus() == androidId) {
	                return eventStatusType;
	            }
	        }
	        return null;
	    }

	    public final int getEventStatus() {
	        return eventStatus;
	    }
	}

	public enum TransparencyType {
	    OPAQUE("http://schemas.google.com/g/2005#event.opaque", 0, 2, "busy", "opaque", "busy"),
	    TRANSPARENT("http://schemas.google.com/g/2005#event.transparent", 1, 0, "free", "transparent", "free"),
	    OUTLOOK_AWAY("http://schemas.google.com/g/2005#event.transparent", 101, 3, "away", "transparent", "oof"),
	    TENTATIVE("http://schemas.google.com/g/2005#event.transparent", 2, 1, "freebusytentative", "opaque", "tentative"),
	    NODATA("http://schemas.google.com/g/2005#event.opaque", 0, 2, "busy", "opaque", "unknown"),
	    WORKING_ELSEWHERE("http://schemas.google.com/g/2005#event.transparent", 101, 3, "workingelsewhere", "transparent", "workingElsewhere");

	    private String googleString;
	    private String googleOAuth2String;
	    private String graphApiString;

	    private String stringResId;

	    private int androidId;

	    private int availabilityStatusId;

	    private TransparencyType(String googleString, int androidId, int availabilityStatusId, String stringResId, String googleOAuth2String, String graphApiString) {
	        this.googleString = googleString;
	        this.androidId = androidId;
	        this.availabilityStatusId = availabilityStatusId;

	        this.stringResId = stringResId;

	        this.googleOAuth2String = googleOAuth2String;

	        this.graphApiString = graphApiString;
	    }

	    /** Google Calendar API */
	    public final String getGoogleString() { return this.googleString; }

	    /** Google Calendar API (OAuth2) */
	    public final String getGoogleOAuth2String() {return this.googleOAuth2String; }

	    public final String getStringResId() {return this.stringResId; }

	    public final int getAndroidId() { return this.androidId; }
	    public final int getAvailabilityStatusId() { return this.availabilityStatusId; }

	    public final String toGraphAPI() { return this.graphApiString; }

	    public final LegacyFreeBusyStatus asExchange() {
	        switch (this) {
	            case NODATA:
	                return LegacyFreeBusyStatus.NoData;
	            case OPAQUE:
	                return LegacyFreeBusyStatus.Busy;
	            case TRANSPARENT:
	                return LegacyFreeBusyStatus.Free;
	            case TENTATIVE:
	                return LegacyFreeBusyStatus.Tentative;
	            case OUTLOOK_AWAY:
	            case WORKING_ELSEWHERE:
	                return LegacyFreeBusyStatus.OOF;
	            default:
	                return LegacyFreeBusyStatus.Busy;
	        }
	    }

	    public final int asMacOS() {
	        switch (this) {
	            case NODATA:
	                return -1;
	            case OPAQUE:
	                return 0;
	            case TRANSPARENT:
	                return 1;
	            case TENTATIVE:
	                return 2;
	            case OUTLOOK_AWAY:
	                return 3;
	            default:
	                return 0;
	        }
	    }

	    public static SimpleEvent.TransparencyType fromAndroidId(int androidId) {
	        for (SimpleEvent.TransparencyType transparencyType: values()) {
	            if (transparencyType.androidId == androidId) {
	                return transparencyType;
	            }
	        }
	        return null;
	    }

	    public static SimpleEvent.TransparencyType fromAvailabilityStatus(int availabilityStatus) {
	        for (SimpleEvent.TransparencyType transparencyType: values()) {
	            if (transparencyType.availabilityStatusId == availabilityStatus) {
	                return transparencyType;
	            }
	        }
	        return null;
	    }

	    public static SimpleEvent.TransparencyType fromMacOS(int macosId) {
	        switch (macosId) {
	            case 0:
	                return OPAQUE;
	            case 1:
	                return TRANSPARENT;
	            case 2:
	                return TENTATIVE;
	            case 3:
	                return OUTLOOK_AWAY;
	            case -1:
	                return NODATA;
	            default:
	                return OPAQUE;
	        }
	    }


	    public static SimpleEvent.TransparencyType fromExchange(@Nullable LegacyFreeBusyStatus legacyFreeBusyStatus) {
	        if (legacyFreeBusyStatus == null) {
	            return OPAQUE;
	        }
	        switch (legacyFreeBusyStatus) {
	            case Busy:
	                return OPAQUE;
	            case Free:
	                return TRANSPARENT;
	            case Tentative:
	                return TENTATIVE;
	            case OOF:
	                return OUTLOOK_AWAY;
	            case NoData:
	                return NODATA;
	            default:
	                return OPAQUE;
	        }
	    }
	}

	public enum VisibilityType {
	    CONFIDENTIAL("http://schemas.google.com/g/2005#event.confidential", 1, "visibilityConfidential", "confidential"),
	    DEFAULT("http://schemas.google.com/g/2005#event.default", 0, "visibilityDefault", "default"),
	    PRIVATE("http://schemas.google.com/g/2005#event.private", 2, "visibilityPrivate", "private"),
	    PUBLIC("http://schemas.google.com/g/2005#event.public", 3, "visibilityPublic", "public"),
	    PERSONAL("http://schemas.google.com/g/2005#event.private", 2, "visibilityPrivate", "private");

	    private String googleString;
	    private String googleOAuth2String;
	    private String stringResId;
	    private int androidId;

	    VisibilityType(String googleString, int androidId, String stringResId, String googleOAuth2String) {
	        this.googleString = googleString;
	        this.androidId = androidId;
	        this.stringResId = stringResId;
	        this.googleOAuth2String = googleOAuth2String;
	    }

	    /** Google Calendar API */
	    public final String getGoogleString() { return this.googleString; }

	    /** Google API (OAuth2) */
	    public final String getGoogleOAuth2String() { return this.googleOAuth2String; }
	    public final String getStringResId() { return this.stringResId; }
	    public final int getAndroidId() { return this.androidId; }

	    public static SimpleEvent.VisibilityType fromAndroidId(int androidId) {
	        for (SimpleEvent.VisibilityType visibilityType: values()) {
	            if (visibilityType.androidId == androidId) {
	                return visibilityType;
	            }
	        }
	        return null;
	    }

	    public static SimpleEvent.VisibilityType fromExchange(@Nullable Sensitivity sensitivity) {
	        if (sensitivity == null) {
	            return DEFAULT;
	        }
	        switch (sensitivity) {
	            case Normal:
	                return DEFAULT;
	            case Private:
	                return PRIVATE;
	            case Confidential:
	                return CONFIDENTIAL;
	            case Personal:
	                return PERSONAL;
	            default:
	                return DEFAULT;
	        }
	    }

	    public final Sensitivity asExchange() {
	        switch (this) {
	            case DEFAULT:
	                return Sensitivity.Normal;
	            case PRIVATE:
	                return Sensitivity.Private;
	            case PUBLIC:
	                return Sensitivity.Normal;
	            case CONFIDENTIAL:
	                return Sensitivity.Confidential;
	            case PERSONAL:
	                return Sensitivity.Personal;
	            default:
	                return Sensitivity.Normal;
	        }
	    }

	    /** Maps a Graph API sensitivity string; unknown values give null. */
	    @Nullable
	    public static SimpleEvent.VisibilityType fromGraphAPI(@Nullable String sensivity) {
	        if ("normal".equals(sensivity)) {
	            return DEFAULT;
	        }
	        else if ("personal".equals(sensivity)) {
	            return PERSONAL;
	        }
	        else if ("private".equals(sensivity)) {
	            return PRIVATE;
	        }
	        else if ("confidential".equals(sensivity)) {
	            return CONFIDENTIAL;
	        }
	        else {
	            return null;
	        }
	    }
	}
}
