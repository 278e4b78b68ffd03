package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.ReminderEntity;
import com.prilelia.desktop.model.oauth2.EventListReminder.Overrides;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.IntPair;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Model for a reminder. 
 *
 */
@MappedSuperclass
public class BaseReminder implements PrimaryKeyed {
	
	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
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
	 * The event this reminder is attached to. 
	 */
	private int fkEvent;
	
	/**
	 * Method of the reminder.
	 */
	private ReminderMethod method = ReminderMethod.POPUP;
	
	/**
	 * Days before the event for the reminder.  
	 */
	private int days;
	
	/**
	 * Hours before the event for the reminder. 
	 */
	private int hours;
	
	/**
	 * Minutes before the event start for the reminder. 
	 */
	private int minutes;
	
	/**
	 * Absolute time for the reminder, only used in
	 * getInMinutes(Date) to calculate the real
	 * minutes before the event start. 
	 */
	private Date absoluteTime;

	/**
	 * The ID of this reminder. 
	 */
	@Transient
	private String _androidId;
	
	
	@Transient
	private int _type;
	
	/**
	 * Is this a default reminder? 
	 */
	@Transient
	private boolean _googleCalendarDefaultReminder;
	
	public BaseReminder() {
	}
	
	public BaseReminder(Date absoluteTime) {
		this.absoluteTime = absoluteTime;
	}
	
	/** Initialize with the minutes and an absolute time, so
	 * that the minutes before the event can be calculated.
	 * @param minutes: minutes before the event
	 * @param absoluteTime: absolute time of the reminder.
	 */
	public BaseReminder(int minutes, Date absoluteTime) {
		this.minutes = minutes;
		this.absoluteTime = absoluteTime;
	}
	
	/**
	 * Init with a Google JSON structure. 
	 * @param reminder
	 */
	public BaseReminder(ReminderEntity reminder) {
		this.minutes = reminder.minutes;
		// Google JSON names the popup method "alert". Any other or null value leaves the POPUP set
		// by the field initializer.
		if ("alert".equals(reminder.method)) {
			this.method = ReminderMethod.POPUP;
		} else if ("email".equals(reminder.method)) {
			this.method = ReminderMethod.EMAIL;
		} else if ("sms".equals(reminder.method)) {
			this.method = ReminderMethod.SMS;
		}
	}
	
	public BaseReminder(Overrides reminder) {
		this.minutes = reminder.minutes;
		this.method = getReminderMethodFromGoogleMethod(reminder.method);
	}
	
	/**
	 * Maps an OAuth2 method string to a ReminderMethod. This side uses "popup" rather than
	 * "alert". An unknown or null string yields POPUP.
	 */
	public static ReminderMethod getReminderMethodFromGoogleMethod(String method) {
		ReminderMethod result = ReminderMethod.POPUP;
		if ("popup".equals(method)) {
			result = ReminderMethod.POPUP;
		} else if ("email".equals(method)) {
			result = ReminderMethod.EMAIL;
		} else if ("sms".equals(method)) {
			result = ReminderMethod.SMS;
		}
		return result;
	}
	
	
	/**
	 * @return the fkEvent
	 */
	public int getFkEvent() {
		return fkEvent;
	}

	/**
	 * @param fkEvent the fkEvent to set
	 */
	public void setFkEvent(int fkEvent) {
		this.fkEvent = fkEvent;
	}

	/**
	 * @return the method
	 */
	public ReminderMethod getMethod() {
		return method;
	}

	public void setMethod(ReminderMethod method) {
		this.method = method;
	}
	
	/**
	 * @return the days
	 */
	public int getDays() {
		return days;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(int days) {
		this.days = days;
	}

	/**
	 * @return the hours
	 */
	public int getHours() {
		return hours;
	}


	/**
	 * @param hours the hours to set
	 */
	public void setHours(int hours) {
		this.hours = hours;
	}


	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}


	/**
	 * @param minutes the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the _androidIds
	 */
	@org.codehaus.jackson.annotate.JsonIgnore
	public String get_androidId() {
		return _androidId;
	}

	/**
	 * @param androidId the _androidIds to set
	 */
	public void set_androidId(String androidId) {
		this._androidId = androidId;
	}
	
	/**
	 * @return the absoluteTime
	 */
	public Date getAbsoluteTime() {
		return absoluteTime;
	}

	/**
	 * @param absoluteTime the absoluteTime to set
	 */
	public void setAbsoluteTime(Date absoluteTime) {
		this.absoluteTime = absoluteTime;
	}
	
	public boolean saveAsProperty() {
		return true;
	}
	
	@JsonIgnore
	public String getAsPropertyString() {
		// Only method and minutes are written, as "METHOD:minutes", e.g. "EMAIL:30". Days, hours
		// and absoluteTime are not stored.
		return method.name()+":"+minutes;
	}
	
	/**
	 * Expects the "METHOD:minutes" form that getAsPropertyString writes. An unknown enum name, a
	 * missing colon or non-numeric minutes throws. Days and hours are left untouched.
	 */
	public void fillFromPropertyString(String str) {
		String[] pipeSplitted = str.split(":");
		method = ReminderMethod.valueOf(pipeSplitted[0]);
		minutes = Integer.parseInt(pipeSplitted[1]);
	}

	/**
	 * Copies method, days, hours and minutes only. The new Reminder gets no pk, fkEvent,
	 * absoluteTime or transient fields.
	 */
	public static Reminder reminderInitWithReminder(Reminder source) {
		Reminder result = new Reminder();
		result.setMethod(source.getMethod());
		result.setDays(source.getDays());
		result.setHours(source.getHours());
		result.setMinutes(source.getMinutes());
		return result;
	}

	/**
	 * Return the time in minutes before the reminder. 
	 */
	@JsonIgnore
	public int getInMinutes() {
		// Example: days=1, hours=2, minutes=30 gives (2+24)*60+30 = 1590.
		return (hours+days*24)*60+minutes;
	}

	/**
	 * Return the time in minutes before the event start, the date
	 * is given as an argument. 
	 * @param date
	 */
	@JsonIgnore
	public int getInMinutes(Date date) {
		// Without both dates, falls back to the relative days/hours/minutes sum.
		if (absoluteTime == null || date == null) {
			return (hours+days*24)*60+minutes;
		}
		
		// Whole minutes from absoluteTime to date, truncated, and 0 if absoluteTime is later.
		// Example: 10:00 to 11:30 gives 90.
		return (int)Math.max(0, (date.getTime()-absoluteTime.getTime())/1000/60);
	}
	

	/**
	 * Subtracts the relative offset from getInMinutes(), not the absolute time. All-day events are
	 * anchored to a time of day on the start date rather than to startDate itself.
	 */
	public Date getReminderDate(Date startDate, boolean allDayEvent, CalendarDataManager calendarDataManager) {
		if (allDayEvent) {
			// The default anchor is 12:00 unless the "remindersallday" property says otherwise.
			IntPair time = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00");
			if (getMethod()==ReminderMethod.EMAIL) {
				// Email reminders for all-day events are anchored at midnight.
				time = new IntPair(0, 0);
			}
			Calendar cal = calendarDataManager.getCalendar();
			cal.setTime(startDate);
			cal.set(Calendar.HOUR_OF_DAY, time.x);
			cal.set(Calendar.MINUTE, time.y);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The 60L multiplier makes the product a long. Large offsets then do not overflow int
			// milliseconds.
			return new Date(cal.getTime().getTime()-this.getInMinutes()*60L*1000L);
		} else {
			return new Date(startDate.getTime()-this.getInMinutes()*60L*1000L);
		}
	}

	/**
	 * @return the _googleCalendarDefaultReminders
	 */
	public boolean is_googleCalendarDefaultReminder() {
		return _googleCalendarDefaultReminder;
	}

	/**
	 * @param googleCalendarDefaultReminder the _googleCalendarDefaultReminders to set
	 */
	public void set_googleCalendarDefaultReminder(
			boolean googleCalendarDefaultReminder) {
		this._googleCalendarDefaultReminder = googleCalendarDefaultReminder;
	}

	@Override
	public String toString() {
		return "Reminder:"+this.fkEvent+";"+this.days+";"+this.hours+";"+this.minutes+";"+this.method.name();
	}

	public enum ReminderMethod {
		/**
		 * Default. ID of the method is set to 0. 
		 *
		 */
		DEFAULT("alert", 0, "popup"),
		
		/**
		 * Popup reminder. 
		 *
		 */
		POPUP("alert", 1, "popup"),
		
		/**
		 * Email reminder.
		 *
		 */
		EMAIL("email", 2, "email"), 
		
		/**
		 * SMS reminder. 
		 *
		 */
		SMS("sms", 3, "sms");
		
		/**
		 * String used by Google via JSON (not OAuth2). 
		 */
		private String googleString;

		/**
		 * String used by Google via OAuth2. 
		 */
		private String googleOAuth2String;
		
		/**
		 * ID used by Android. 
		 */
		private int androidId;
		
		private ReminderMethod(String googleString, int androidId, String googleOAuth2String) {
			this.googleString = googleString;
			this.androidId = androidId;
			this.googleOAuth2String = googleOAuth2String;
		}

		/**
		 * @return the googleString
		 */
		public final String getGoogleString() {
			return googleString;
		}
		
		/**
		 * @return the googleOAuth2String
		 */
		public final String getGoogleOAuth2String() {
			return googleOAuth2String;
		}

		/**
		 * Returns null for an id no constant has. Id 0 maps to DEFAULT.
		 */
		public static ReminderMethod fromAndroidId(int id) {
			for (ReminderMethod m : values()) {
				if (m.androidId == id) {
					return m;
				}
			}
			return null;
		}

		/**
		 * @return the androidId
		 */
		public final int getAndroidId() {
			return androidId;
		}

		public final String getLabel(ResourceBundle bundle) {
			switch (this) {
			case EMAIL: 
				return bundle.getString("email");
			case POPUP: 
				return bundle.getString("popup");
			case SMS: 
				return bundle.getString("sms");
			// DEFAULT shows the same label as POPUP.
			case DEFAULT:
				return bundle.getString("popup");
			}
			
			// Only reached if a constant is added without a case here.
			return "";
		}
		
		
	}

}
