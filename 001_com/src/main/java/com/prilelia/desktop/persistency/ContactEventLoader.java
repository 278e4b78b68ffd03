/*
 * Builds all-day calendar events from contact data: birthdays stored on contacts, and anniversary
 * or other dates stored as contact event rows. Each loader queries the shared Database and parses
 * date strings at midnight in the data manager's time zone. It produces one SimpleEvent per row,
 * titled with the contact's display name and starting and ending on the same day. Static helpers
 * turn the same birthday strings into display text or LocalDate values, accepting full dates and
 * year-less forms that start with "--" or "null-".
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.ContactEvent;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public final class ContactEventLoader {

	public final List<SimpleEvent> getBirthdayEvents(CalendarDataManager dataManager){
		// Only contacts with a non-null, non-empty birthday are loaded, so every row reaching the
		// loop has some text to parse.
		var contacts = Database.getInstance().selectWhere(Contact.class, "birthday IS NOT NULL AND birthday <> ''", null);
		var format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in the manager's zone puts each date at that zone's midnight.
		format.setTimeZone(dataManager.getTimeZone());
		var events = new ArrayList<SimpleEvent>();
		for (Contact contact : contacts) {
			var event = new SimpleEvent();
			event.setTitle(contact.displayName);
			// A birthday that fails to parse leaves date null, and the event is still added with a
			// null start and end.
			var date = parseEventDate(format, contact.birthday);
			event.setStartTime(date);
			event.setEndTime(date);
			event.setAllday(true);
			event.set_contactId(String.valueOf(contact.pk));
			events.add(event);
		}
		return events;
	}

	/**
	 * Returns null after printing the stack trace when the normalized text does not match the
	 * format. Year-less values are rewritten first: "--05-12" drops one dash and becomes
	 * "1900-05-12", and "null-05-12" drops the four-letter prefix but keeps its dash, also giving
	 * "1900-05-12".
	 */
	public static Date parseEventDate(SimpleDateFormat format, String value) {
		Date date = null;
		try {
			String normalized = value;
			// dates without a year are parsed with the placeholder year 1900
			if (value.startsWith("--")) {
				normalized = "1900" + normalized.substring(1);
			}
			if (normalized.startsWith("null-")) {
				normalized = "1900" + normalized.substring(4);
			}
			date = format.parse(normalized);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns an empty string for null. Year-less values render as the month name and a two-digit
	 * day, and full dates use the long date format from DateUtils. "null-05-12" is rewritten to
	 * "--05-12" before MonthDay parsing. Text that java.time cannot parse, an empty string
	 * included, throws DateTimeParseException.
	 */
	public static String formatBirthday(CalendarDataManager dataManager, String birthday) {
		if (birthday == null) {
			return "";
		}
		String value = birthday;
		if (birthday.startsWith("--")) {
			Calendar calendar = dataManager.getCalendar();
			return MonthDay.parse(value).format(DateTimeFormatter.ofPattern("MMMM dd"));
		} else if (value.startsWith("null-")) {
			Calendar calendar = dataManager.getCalendar();
			return MonthDay.parse("-" + value.substring(4)).format(DateTimeFormatter.ofPattern("MMMM dd"));
		} else {
			return LocalDate.parse(value).format(DateUtils.getDateFormatLong());
		}
	}

	/**
	 * Blank input yields null. Year-less birthdays come back in year 1900, so "--05-12" and
	 * "null-05-12" both give 1900-05-12, and the year carries no meaning for those values.
	 */
	@Nullable
	public static LocalDate parseBirthdayToLocalDate(CalendarDataManager dataManager, String birthday) {
		if (StringUtils.isBlank(birthday)) {
			return null;
		}
		var value = birthday;
		if (birthday.startsWith("--")) {
			dataManager.getCalendar();
			return MonthDay.parse(value).atYear(1900);
		} else if (value.startsWith("null-")) {
			return MonthDay.parse("-" + value.substring(4)).atYear(1900);
		}
		return LocalDate.parse(value);
	}

	public final List<SimpleEvent> getAnniversaryEvents(CalendarDataManager dataManager) {
		return getContactEventsByRelation(dataManager, "anniversary");
	}

	List<SimpleEvent> getContactEventsByRelation(CalendarDataManager dataManager, String relation) {
		// Rows are selected by their rel column matching the relation text exactly.
		List<ContactEvent> contactEvents = Database.getInstance().selectWhere(ContactEvent.class, "rel='" + relation + "'", null);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(dataManager.getTimeZone());
		var events = new ArrayList<SimpleEvent>();
		for (ContactEvent contactEvent : contactEvents) {
			// Contact events whose contact is no longer found by primary key produce no calendar
			// event.
			Contact contact = Database.getInstance().findByPk(contactEvent.fkContact, Contact.class);
			if (contact != null) {
				var event = new SimpleEvent();
				event.setTitle(contact.displayName);
				Date date = parseEventDate(format, contactEvent.whenEvent);
				event.setStartTime(date);
				event.setEndTime(date);
				event.setAllday(true);
				event.set_contactId(String.valueOf(contact.pk));
				events.add(event);
			}
		}
		return events;
	}

	public final List<SimpleEvent> getOtherEvents(CalendarDataManager dataManager) {
		return getContactEventsByRelation(dataManager, "other");
	}
}
