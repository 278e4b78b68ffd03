package com.prilelia.desktop.controller;

import app.content.UiUtils;
import com.prilelia.android.caldav.CaldavUrlMapper;
import com.prilelia.common.http.AuthenticatedHttpClient;
import com.prilelia.common.formatting.ListSyncer;
import com.prilelia.common.formatting.SyncProgressListener;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.CalDavCalendarEntry;
import com.prilelia.desktop.network.tasks.CalDavClient;
import com.prilelia.desktop.network.tasks.CalendarListHandler;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


/**
 * The CalDAV service.
 */
public final class CalDavSyncer {

	/**
	 * The database.
	 */
	final CalendarDataManager dataStore;
	/**
	 * The CalDAV client.
	 */
	public final CalDavClient davClient;
	/**
	 * The account settings.
	 */
	final Account account;
	/**
	 * The depth.
	 */
	private final int depth;
	/**
	 * The progress listener.
	 */
	private SyncProgressListener progressListener;
	
	/**
	 * Constructor.
	 * 
	 * @param username The username.
	 * @param password The password.
	 * @param caldavUrl The URL.
	 * @param tasksAccountSubType The account sub-type.
	 * @param trustAllCertificates Passed on to the CalDAV client.
	 * @param dataStore The database of PrileLia.
	 * @param depth The depth for the service.
	 * @param account The account settings.
	 */
	public CalDavSyncer(String username, String password, String caldavUrl, TasksAccount.TasksAccountSubType tasksAccountSubType, boolean trustAllCertificates, CalendarDataManager dataStore, int depth, Account account) {
		this.dataStore = dataStore;
		this.depth = depth;
		this.account = account;
		
		// The URL is mapped before the client is built, so the client only ever receives the
		// mapped form.
		caldavUrl = CaldavUrlMapper.INSTANCE.toCaldavUrl(caldavUrl);
		this.davClient = new CalDavClient(username, password, caldavUrl, tasksAccountSubType, trustAllCertificates, dataStore);
	}

	/**
	 * Retrieves all calendars.
	 * 
	 * @param progressListener The progress object.
	 * @throws IOException IO exceptions.
	 * @throws ParserConfigurationException Parsing errors.
	 * @throws SAXException XML errors.
	 */
	public	synchronized	void	fetchCalendars(SyncProgressListener progressListener) throws IOException, ParserConfigurationException, SAXException {
		// The listener is stored in a field because uploadChangedEvents and syncCalendarList take
		// none and report to this one.
		this.progressListener = progressListener;
		
		final List<Calendar> newCalendars = new ArrayList<Calendar>();
		final List<CalDavCalendarEntry> calendars = new ArrayList<>();
		// The Depth header comes from the constructor. The PROPFIND asks each collection for its
		// type, name, color, ctag, supported components and sync token.
		String response = new AuthenticatedHttpClient(davClient.url, davClient.trustAllCertificates, davClient.username, davClient.password)
				.addHeader("Depth", String.valueOf(this.depth))
				.addHeader("User-Agent", "CG/1.0")
				.propfind("application/xml; charset=utf-8",
				"<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:D=\"http://apple.com/ns/ical/\"><d:prop><d:resourcetype /><d:displayname /><D:calendar-color /><cs:getctag /><c:supported-calendar-component-set /><d:sync-token /></d:prop></d:propfind>");
		UiUtils.logMessage("CalDAV getCalendars");
		StringBuilder builder = new StringBuilder();
		SAXParser parser = Utils.newSaxParser();
		parser.parse(new InputSource(new StringReader(response)), new CalendarListHandler(builder, calendars, false, true));
		// Second attempt with the other parsing mode.
		if (calendars.size() == 0) {
			// This is reached only when the first mode found nothing, so the two modes never add
			// the same entries twice.
			parser.parse(new InputSource(new StringReader(response)), new CalendarListHandler(builder, calendars, false, false));
		}
		if (calendars.size() == 0) {
			// The raw response is logged and sync goes on with an empty list, which is still
			// compared against the stored calendars.
			UiUtils.logMessage("No CalDAV calendar found: " + response);
		}
		// Remove invalid entries.
		for (int i = calendars.size() - 1; i >= 0; i--) {
			// Walking backwards keeps the indexes of unvisited entries stable after remove(i).
			CalDavCalendarEntry entry = calendars.get(i);
			if (!entry.valid) {
				calendars.remove(i);
			}
		}
		
		List<Calendar> existingCalendars = dataStore.getCalendarsOfAccount(account);
		// The one-element array lets the handler change the value it is given. It starts at the
		// number of stored calendars.
		int[] pos = new int[] { existingCalendars.size() };
		// newCalendars is filled only through the handler, and whatever it holds is downloaded at
		// the end.
		ListSyncer.syncLists(calendars, existingCalendars, new CalDavCalendarSyncHandler(this, pos, newCalendars));

		// The calendars are read again rather than reusing existingCalendars, so the listener sees
		// the store as the handler left it.
		progressListener.downloadingCalendarList(dataStore.getCalendarsOfAccount(account), account);
		
		// Upload changed events before downloading the entire calendars.
		uploadChangedEvents(null);
		
		// Synchronize the rest.
		syncCalendarList(newCalendars);
		
	}

	/**
	 * Synchronizes one calendar.
	 * 
	 * @param calendar The calendar.
	 * @param progressListener The progress object.
	 */
	public	void	syncCalendar(final Calendar calendar, SyncProgressListener progressListener) {
		this.progressListener = progressListener;
		syncCalendarList(Collections.singletonList(calendar));
	}
	
	/**
	 * Uploads all changed events.
	 * 
	 * @param syncedEvents The synced events.
	 */
	public	void	uploadChangedEvents(List<Event> syncedEvents) {
		// This selects every flagged event in all calendars of this account, not just one
		// calendar.
		List<Event> events = Database.getInstance().selectWhereArgs(Event.class, "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk);
		for (Event event : events) {
			// A failed upload is only printed. The loop moves on, and the event is still added to
			// syncedEvents.
			try {
				if (progressListener != null) {
					progressListener.syncProgress(event);
				}
				davClient.uploadEvent(event, dataStore.getCalendarOf(event));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// null means no record is wanted, as in fetchCalendars.
			if (syncedEvents != null) {
				syncedEvents.add(event);
			}
		}
		if (events.size() > 0) {
			// The refresh runs on the FX thread whenever events were selected, even if every
			// upload failed.
			DialogUtils.runOnFxThread(dataStore::refresh);
		}
	}

	/**
	 * @param calendars The calendars to be synchronized.
	 */
	private	void	syncCalendarList(List<Calendar> calendars) {
		for (Calendar updatedCalendar : calendars) {
			// A failure in one calendar is printed and reported as a progress message, then the
			// next calendar is tried.
			try {
				// Download whole calendar.
				if (progressListener != null) {
					progressListener.syncProgress(updatedCalendar);
				}
				davClient.downloadCalendar(updatedCalendar, progressListener);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (progressListener != null) {
					progressListener.syncProgressMsg(ex.getLocalizedMessage());
				}
			}
		}

		// This runs once after the loop, even when the list is empty or every download failed.
		DialogUtils.runOnFxThread(dataStore::notifyDaysChanged);
	}


}
