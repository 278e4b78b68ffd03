package com.prilelia.desktop.persistency.macos;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.source.SourceTitle;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.apache.commons.lang.SystemUtils;

/**
 * Access to the calendars, reminders and contacts of macOS (EventKit, through the Objective-C bridge).
 * On other systems, and when EventKit cannot be loaded, there is no event store: nothing is found and
 * {@link #checkAuthorization(AuthType)} answers {@link AuthResponse#UNAVAILABLE}.
 */
public final class MacCalendars {

	public enum AuthType {
		CALENDARS(0), REMINDERS(1);

		final int entityType;

		AuthType(int entityType) {
			this.entityType = entityType;
		}
	}

	/** EKAuthorizationStatus, plus UNAVAILABLE where there is no EventKit. */
	public enum AuthResponse {
		NOT_DETERMINED, RESTRICTED, DENIED, AUTHORIZED, UNAVAILABLE
	}

	/** The native helper of the program for what EventKit only offers asynchronously. */
	public interface NativeLibrary extends Library {
		int getCompletedEkRemindersCount(long eventStore, String calendarIdentifier);
	}

	private static final int EK_ENTITY_TYPE_EVENT = 0;
	private static final int EK_SPAN_THIS_EVENT = 0;

	private static MacCalendars instance;

	/**
	 * This is set during class loading. The instance is created lazily, so the constructor always
	 * sees it.
	 */
	private static final boolean AVAILABLE = loadEventKit();

	private static NativeLibrary nativeLibrary;

	/** The EKEventStore, null where EventKit is unavailable. */
	public Proxy eventStore;

	/** Same store, for sending messages that take proxies as arguments. */
	public Proxy nativeProxy;

	private MacCalendars() {
		if (AVAILABLE) {
			eventStore = Client.getInstance().sendProxy("EKEventStore", "alloc").sendProxy("init");
			nativeProxy = eventStore;
		}
	}

	private static boolean loadEventKit() {
		if (!SystemUtils.IS_OS_MAC_OSX) {
			return false;
		}
		try {
			com.sun.jna.NativeLibrary.getInstance("EventKit");
			return true;
		} catch (UnsatisfiedLinkError | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized MacCalendars getInstance() {
		if (instance == null) {
			instance = new MacCalendars();
		}
		return instance;
	}

	public synchronized NativeLibrary getNativeLibrary() {
		if (nativeLibrary == null) {
			// Loaded on first use. JNA throws UnsatisfiedLinkError if the library cannot be found.
			nativeLibrary = Native.load("PrileLiaMac", NativeLibrary.class);
		}
		return nativeLibrary;
	}

	public AuthResponse checkAuthorization(AuthType type) {
		if (eventStore == null) {
			return AuthResponse.UNAVAILABLE;
		}
		// Statuses 0 to 3 map by position onto the first four AuthResponse constants, so their
		// order must stay. Any other value counts as DENIED.
		int status = ((Number) Client.getInstance().send("EKEventStore", "authorizationStatusForEntityType:", type.entityType)).intValue();
		// macOS 14 adds 4 (write only) and calls 3 full access
		return status >= 0 && status <= 3 ? AuthResponse.values()[status] : AuthResponse.DENIED;
	}

	/**
	 * @return the contacts of the macOS address book. Not read yet (needs the Contacts framework): empty.
	 */
	public static List<Contact> getContacts() {
		return new ArrayList<>();
	}

	/** @return the sources (accounts) of the event store */
	public List<SourceTitle> getSources() {
		List<SourceTitle> result = new ArrayList<>();
		if (eventStore == null) {
			return result;
		}
		for (Proxy source : list(eventStore.sendProxy("sources"))) {
			result.add(new SourceTitle(source.sendString("sourceIdentifier"), source.sendString("title")));
		}
		return result;
	}

	public SourceTitle findSource(String sourceIdentifier) {
		for (SourceTitle source : getSources()) {
			if (source.getSourceIdentifier().equals(sourceIdentifier)) {
				return source;
			}
		}
		return null;
	}

	/**
	 * Brings the calendars of the account in line with the event calendars of macOS: adds the new ones to the
	 * database and the list, removes those gone.
	 */
	public void refreshCalendars(List<Calendar> calendars, Account account) {
		if (eventStore == null || checkAuthorization(AuthType.CALENDARS) != AuthResponse.AUTHORIZED) {
			return;
		}
		Map<String, Proxy> macCalendars = new HashMap<>();
		for (Proxy calendar : list(eventStore.sendProxy("calendarsForEntityType:", EK_ENTITY_TYPE_EVENT))) {
			macCalendars.put(calendar.sendString("calendarIdentifier"), calendar);
		}
		// The loop works on a copy because entries are removed from calendars inside it.
		for (Calendar calendar : new ArrayList<>(calendars)) {
			// Calendars of other accounts are left untouched.
			if (calendar.getFkAccount() != account.pk) {
				continue;
			}
			// Removing the matched entries leaves only the new macOS calendars in the map for the
			// loop below.
			Proxy macCalendar = macCalendars.remove(calendar.getIdurl());
			if (macCalendar == null) {
				Database.getInstance().deleteWhere("pk=" + calendar.getPk(), Calendar.class, null);
				calendars.remove(calendar);
			} else if (!macCalendar.sendString("title").equals(calendar.getName())) {
				calendar.setName(macCalendar.sendString("title"));
				Database.getInstance().save(calendar);
			}
		}
		for (Map.Entry<String, Proxy> added : macCalendars.entrySet()) {
			Calendar calendar = new Calendar();
			calendar.setIdurl(added.getKey());
			calendar.setName(added.getValue().sendString("title"));
			calendar.setFkAccount(account.pk);
			calendar.setCalendarType(Calendar.CalendarType.ANDROID);
			// Calendars that allow changes become OWNER, the others READ.
			calendar.setAccesslevel(added.getValue().sendBoolean("allowsContentModifications")
					? Calendar.Accesslevel.OWNER : Calendar.Accesslevel.READ);
			Database.getInstance().save(calendar);
			calendars.add(calendar);
		}
	}

	/**
	 * @param hiddenCalendars pks of calendars to leave out, or null
	 * @return the events of the account's calendars that overlap the range
	 */
	public List<SimpleEvent> getEvents(Date start, Date end, Set<Integer> hiddenCalendars, CalendarDataManager dataManager, Account account) {
		List<SimpleEvent> result = new ArrayList<>();
		if (eventStore == null || checkAuthorization(AuthType.CALENDARS) != AuthResponse.AUTHORIZED) {
			return result;
		}
		Map<String, Calendar> calendars = new HashMap<>();
		for (Calendar calendar : dataManager.getCalendarsOfAccount(account)) {
			if (hiddenCalendars == null || !hiddenCalendars.contains(calendar.getPk())) {
				calendars.put(calendar.getIdurl(), calendar);
			}
		}
		// A null calendar list searches all calendars. Events are then kept only if their calendar
		// is in the map.
		Proxy predicate = eventStore.sendProxy("predicateForEventsWithStartDate:endDate:calendars:", nsDate(start), nsDate(end), null);
		for (Proxy macEvent : list(eventStore.sendProxy("eventsMatchingPredicate:", predicate))) {
			// Events of hidden calendars, other accounts or calendars not yet stored are dropped.
			Calendar calendar = calendars.get(macEvent.sendProxy("calendar").sendString("calendarIdentifier"));
			if (calendar != null) {
				Event event = new Event();
				fill(event, macEvent, calendar);
				result.add(event);
			}
		}
		return result;
	}

	/**
	 * @return the event (the occurrence at {@code start} of a recurring one), or null
	 */
	public Event findEventByUrl(String eventIdentifier, Date start, CalendarDataManager dataManager, int accountPk, String calendarIdentifier) {
		Proxy macEvent = findEventProxy(start, eventIdentifier);
		if (macEvent == null) {
			return null;
		}
		for (Calendar calendar : dataManager.getCalendarsOfAccount(dataManager.getAccountByPk(accountPk))) {
			if (calendar.getIdurl().equals(calendarIdentifier)) {
				Event event = new Event();
				fill(event, macEvent, calendar);
				return event;
			}
		}
		return null;
	}

	/**
	 * @return the EKEvent of the occurrence that starts at {@code start}, or null
	 */
	public Proxy findEventProxy(Date start, String eventIdentifier) {
		if (eventStore == null || eventIdentifier == null) {
			return null;
		}
		Proxy first = eventStore.sendProxy("eventWithIdentifier:", eventIdentifier);
		if (first == null) {
			return null;
		}
		// Without a start time, or for an event that does not repeat, the first result is the
		// event itself.
		if (start == null || !first.sendBoolean("hasRecurrenceRules")) {
			return first;
		}
		// A recurring event is first found as its first occurrence. Searching one second from
		// start in its calendar finds the wanted one, for example 10:00:00.000 to 10:00:01.000.
		Proxy predicate = eventStore.sendProxy("predicateForEventsWithStartDate:endDate:calendars:", nsDate(start),
				nsDate(new Date(start.getTime() + 1000L)), Client.getInstance().sendProxy("NSArray", "arrayWithObject:", first.sendProxy("calendar")));
		for (Proxy occurrence : list(eventStore.sendProxy("eventsMatchingPredicate:", predicate))) {
			if (eventIdentifier.equals(occurrence.sendString("eventIdentifier"))) {
				return occurrence;
			}
		}
		return null;
	}

	/** Writes the event into its macOS calendar. */
	public void saveEvent(Event event, CalendarDataManager dataManager) {
		if (eventStore == null) {
			return;
		}
		Proxy macEvent = event.get_androidId() != null ? findEventProxy(event.getStartTime(), event.get_androidId()) : null;
		if (macEvent == null) {
			macEvent = Client.getInstance().sendProxy("EKEvent", "eventWithEventStore:", eventStore);
		}
		Calendar calendar = dataManager.getCalendarOf(event);
		macEvent.send("setCalendar:", eventStore.sendProxy("calendarWithIdentifier:", calendar.getIdurl()));
		macEvent.send("setTitle:", event.getTitle());
		macEvent.send("setLocation:", event.getLocation());
		macEvent.send("setNotes:", event.getComment());
		macEvent.send("setAllDay:", event.isAllday());
		macEvent.send("setStartDate:", nsDate(event.getStartTime()));
		macEvent.send("setEndDate:", nsDate(event.getEndTime()));
		// Only this occurrence is written, and it is committed at once. No error object is passed,
		// so a failure gives no reason.
		if (!eventStore.sendBoolean("saveEvent:span:commit:error:", macEvent, EK_SPAN_THIS_EVENT, Boolean.TRUE, null)) {
			throw new IllegalStateException("The event could not be saved in its macOS calendar");
		}
		// Storing the identifier lets later saves find this EKEvent and update it instead of
		// creating another.
		event.set_androidId(macEvent.sendString("eventIdentifier"));
	}

	/** Removes the event (this occurrence) from its macOS calendar. */
	public void deleteEvent(Event event) {
		Proxy macEvent = findEventProxy(event.getStartTime(), event.get_androidId());
		if (macEvent != null) {
			// Only this occurrence is removed.
			eventStore.send("removeEvent:span:commit:error:", macEvent, EK_SPAN_THIS_EVENT, Boolean.TRUE, null);
		}
	}

	/**
	 * Releases what the last calls fetched; with {@code reset}, the store forgets its cached objects too.
	 */
	public void dispose(boolean reset) {
		// Without reset nothing is released.
		if (eventStore != null && reset) {
			eventStore.send("reset");
		}
	}

	private static void fill(Event event, Proxy macEvent, Calendar calendar) {
		event.set_androidId(macEvent.sendString("eventIdentifier"));
		event.setFkCalendar(calendar.getPk());
		event.setTitle(macEvent.sendString("title"));
		event.setLocation(macEvent.sendString("location"));
		event.setComment(macEvent.sendString("notes"));
		event.setAllday(macEvent.sendBoolean("isAllDay"));
		event.setStartTime(javaDate(macEvent.sendProxy("startDate")));
		event.setEndTime(javaDate(macEvent.sendProxy("endDate")));
	}

	/**
	 * A nil array gives an empty list.
	 */
	private static List<Proxy> list(Proxy nsArray) {
		if (nsArray == null) {
			return Collections.emptyList();
		}
		List<Proxy> result = new ArrayList<>();
		int count = nsArray.sendInt("count");
		for (int i = 0; i < count; i++) {
			result.add(nsArray.sendProxy("objectAtIndex:", i));
		}
		return result;
	}

	private static Proxy nsDate(Date date) {
		// NSDate counts seconds and Date counts milliseconds, so 1500 ms becomes 1.5 s.
		return Client.getInstance().sendProxy("NSDate", "dateWithTimeIntervalSince1970:", date.getTime() / 1000.0);
	}

	private static Date javaDate(Proxy nsDate) {
		// The cast truncates parts of a millisecond, so 1.5004 s becomes 1500 ms.
		return new Date((long) (nsDate.sendDouble("timeIntervalSince1970") * 1000));
	}
}
