package com.prilelia.desktop.network.tasks;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.SyncProgressListener;
import com.prilelia.common.http.AuthenticatedHttpClient;
import com.prilelia.common.http.HttpStatusException;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.icsimport.StringIcsImport;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A CalDAV client: finds the calendars of an account, downloads their events and tasks and uploads changed events.
 */
public final class CalDavClient {

	private static final String XML = "application/xml; charset=utf-8";
	private static final String CALENDAR_PROPFIND = "<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:D=\"http://apple.com/ns/ical/\"><d:prop><d:resourcetype /><d:displayname /><D:calendar-color /><cs:getctag /><c:supported-calendar-component-set /><d:sync-token /></d:prop></d:propfind>";

	public String url;
	public String username;
	public String password;
	public boolean trustAllCertificates;
	private final CalendarDataManager dataStore;

	public CalDavClient(String username, String password, String url, TasksAccount.TasksAccountSubType subType,
			boolean trustAllCertificates, CalendarDataManager dataStore) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.trustAllCertificates = trustAllCertificates;
		this.dataStore = dataStore;
	}

	private AuthenticatedHttpClient client(String requestUrl) {
		return new AuthenticatedHttpClient(requestUrl, trustAllCertificates, username, password);
	}

	/**
	 * Checks that the server answers a PROPFIND with the credentials.
	 *
	 * @throws HttpStatusException the server refused (401: wrong password)
	 */
	public void connect(int depth) throws IOException {
		client(url).addHeader("Depth", String.valueOf(depth)).propfind(XML, CALENDAR_PROPFIND);
	}

	/**
	 * Asks the server for one property.
	 *
	 * @param body the PROPFIND body
	 * @param path element path in the answer, local names from the root, e.g. /multistatus/response/propstat/prop/x/href
	 * @return the text of the first element on the path, or null
	 */
	public String requestProperty(String body, String path) throws IOException, ParserConfigurationException, SAXException {
		String response = client(url).addHeader("Depth", "0").propfind(XML, body);
		if (response == null) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A response with a DOCTYPE makes the parse throw.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Namespace awareness makes getLocalName return the name without its prefix; without it
		// the name is null and no path step would match.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		Node node = document;
		// Steps match by local name in any namespace, taking the first matching child at each
		// level. StringUtils.split drops empty segments, so the leading slash is harmless.
		for (String name : StringUtils.split(path, '/')) {
			Node child = node.getFirstChild();
			while (child != null && !name.equals(child.getLocalName())) {
				child = child.getNextSibling();
			}
			if (child == null) {
				return null;
			}
			node = child;
		}
		// Text that is only whitespace gives null.
		return StringUtils.trimToNull(node.getTextContent());
	}

	/**
	 * @param depth the PROPFIND depth (0 when the URL is the calendar, 1 for a calendar home)
	 * @return the event calendars found under the URL
	 */
	public List<CalDavCalendarEntry> fetchCalendars(int depth) throws IOException, ParserConfigurationException, SAXException {
		String response = client(url).addHeader("Depth", String.valueOf(depth)).propfind(XML, CALENDAR_PROPFIND);
		List<CalDavCalendarEntry> calendars = new ArrayList<>();
		if (response == null) {
			return calendars;
		}
		Utils.newSaxParser().parse(new InputSource(new StringReader(response)), new CalendarListHandler(new StringBuilder(), calendars, false, true));
		// The second pass, with the last flag false, runs only when the first finds no valid
		// entry, and its entries replace the first's. Invalid entries are dropped either way.
		if (calendars.stream().noneMatch(c -> c.valid)) {
			calendars.clear();
			Utils.newSaxParser().parse(new InputSource(new StringReader(response)), new CalendarListHandler(new StringBuilder(), calendars, false, false));
		}
		calendars.removeIf(c -> !c.valid);
		return calendars;
	}

	/**
	 * @return the collections under the URL that hold tasks (VTODO)
	 */
	public List<TaskListInfo> fetchTaskLists() throws IOException, ParserConfigurationException, SAXException {
		String response = client(url).addHeader("Depth", "1").propfind(XML, CALENDAR_PROPFIND);
		List<TaskListInfo> lists = new ArrayList<>();
		if (response != null) {
			Utils.newSaxParser().parse(new InputSource(new StringReader(response)), new TaskListPropfindHandler(new StringBuilder(), lists, true));
		}
		return lists;
	}

	/**
	 * Replaces the events of the calendar by those on the server.
	 */
	public void downloadCalendar(Calendar calendar, SyncProgressListener progressListener) throws IOException, ParserConfigurationException, SAXException {
		String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><d:getetag /><c:calendar-data /></d:prop>"
				+ "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\" /></c:comp-filter></c:filter></c:calendar-query>";
		String response = client(resolve(calendar.getIdurl())).addHeader("Depth", "1").report(XML, body);
		Map<String, String> resources = parseCalendarData(response);

		// Events still waiting for upload are kept; every other event of the calendar is replaced
		// by the server copy.
		Database.getInstance().deleteWhere("fkCalendar=" + calendar.getPk() + " AND needsUpload=FALSE", Event.class, null);
		ConvertTranslations translations = new ConvertTranslations();
		for (Map.Entry<String, String> resource : resources.entrySet()) {
			new StringIcsImport(resource.getValue(), calendar, dataStore, translations, false).parse(null);
			// remember where the event lives on the server, for later uploads
			String uid = unfoldedValue(resource.getValue(), "UID");
			if (uid != null) {
				// Every event with the UID gets the server href, so later uploads go to the same
				// resource.
				for (Event event : Database.getInstance().selectWhereArgs(Event.class, "fkCalendar=? AND iCalUID=?", calendar.getPk(), uid)) {
					event.setIdentifier(resource.getKey());
					Database.getInstance().save(event);
				}
			}
		}
		// The new sync token is stored only after every resource was imported.
		if (calendar._newCalDAVSyncToken != null) {
			calendar.setSyncToken(calendar._newCalDAVSyncToken);
			Database.getInstance().save(calendar);
		}
		if (progressListener != null) {
			progressListener.syncProgressMsg(calendar.getName() + ": " + resources.size());
		}
	}

	/**
	 * Writes the event to the server (or deletes it there when it was deleted here).
	 */
	public void uploadEvent(Event event, Calendar calendar) throws IOException {
		String uid = event.getiCalUID();
		// A UID is given before the URL is built, so the file name matches it: idurl "/cal/work/"
		// and UID "abc" give "/cal/work/abc.ics", resolved against the account URL.
		if (StringUtils.isBlank(uid)) {
			uid = UUID.randomUUID().toString();
			event.setiCalUID(uid);
		}
		String eventUrl = StringUtils.isBlank(event.getIdentifier())
				? resolve(StringUtils.removeEnd(calendar.getIdurl(), "/") + "/" + uid + ".ics")
				: resolve(event.getIdentifier());
		if (event.isDeleted()) {
			try {
				client(eventUrl).delete();
			} catch (HttpStatusException e) {
				// A 404 means the event is already gone on the server; the local row is deleted
				// either way.
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
			Database.getInstance().deleteWhere("pk=" + event.getPk(), Event.class, null);
			return;
		}
		client(eventUrl).put(RequestBody.create(MediaType.parse("text/calendar; charset=utf-8"), toIcs(event, uid)));
		// Only the path is stored; resolve turns it back into the same address on the account's
		// server.
		event.setIdentifier(URI.create(eventUrl).getRawPath());
		event.setNeedsUpload(false);
		Database.getInstance().save(event);
	}

	/**
	 * Reads a VTODO (from a calendar-data element) into a task.
	 */
	public GTasksTask parseCalendarTaskData(String ics, TimeZone timeZone) {
		GTasksTask task = new GTasksTask();
		task.setIdentifier(unfoldedValue(ics, "UID"));
		task.setTitle(unescape(unfoldedValue(ics, "SUMMARY")));
		task.setName(task.getTitle());
		task.setNote(unescape(unfoldedValue(ics, "DESCRIPTION")));
		task.set_relatedTo(unfoldedValue(ics, "RELATED-TO"));
		String priority = unfoldedValue(ics, "PRIORITY");
		// PRIORITY is read only when it starts with a digit; otherwise the task keeps its default.
		if (priority != null && !priority.isEmpty() && isDigit(priority.charAt(0))) {
			task.setPriority(new NumberToken(this, priority, 0).value);
		}
		task.setCompleted("COMPLETED".equals(unfoldedValue(ics, "STATUS")) || unfoldedValue(ics, "COMPLETED") != null);
		String due = unfoldedValue(ics, "DUE");
		if (due != null) {
			try {
				// Eight characters are a date-only value, read as midnight GMT. Longer values are
				// date-times, in UTC when they end in Z and otherwise in the given zone.
				if (due.length() == 8) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					task.setDueDateFromGMTDate(format.parse(due));
				} else {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
					format.setTimeZone(due.endsWith("Z") ? TimeZone.getTimeZone("GMT") : timeZone);
					task.setDueDateFromDate(format.parse(StringUtils.removeEnd(due, "Z")), true, dataStore, true);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return task;
	}

	public boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** @return the href relative to the account URL made absolute */
	private String resolve(String href) {
		// Relative hrefs are resolved against the account URL; absolute ones come back unchanged.
		return URI.create(url).resolve(href).toString();
	}

	/** @return the href and the calendar-data of each response of a calendar-query */
	private static Map<String, String> parseCalendarData(String response) throws IOException, ParserConfigurationException, SAXException {
		Map<String, String> resources = new LinkedHashMap<>();
		if (response == null) {
			return resources;
		}
		StringBuilder text = new StringBuilder();
		String[] href = new String[1];
		Utils.newSaxParser().parse(new InputSource(new StringReader(response)), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) {
				// The buffer is cleared at each element start, so an element's end sees only the
				// text after its last child started.
				text.setLength(0);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// href must be in the DAV: namespace; calendar-data matches by local name alone.
				// LinkedHashMap keeps the server's order, and a repeated href keeps the last data.
				if ("DAV:".equals(uri) && "href".equals(localName)) {
					href[0] = text.toString().trim();
				} else if ("calendar-data".equals(localName) && href[0] != null) {
					resources.put(href[0], text.toString());
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}
		});
		return resources;
	}

	/** @return the value of the first line of the property (parameters skipped), lines unfolded */
	private static String unfoldedValue(String ics, String property) {
		// Folded lines are joined before splitting. CRLF forms are removed before LF forms so no
		// CR is left behind.
		String unfolded = ics.replace("\r\n ", "").replace("\n ", "").replace("\r\n\t", "").replace("\n\t", "");
		for (String line : unfolded.split("\r?\n")) {
			// The name must be followed by ':' or ';', so "DUE" does not match a longer property
			// name. Only the first matching line is used.
			if (line.startsWith(property + ":") || line.startsWith(property + ";")) {
				return line.substring(line.indexOf(':') + 1).trim();
			}
		}
		return null;
	}

	private static String unescape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
	}

	private static String escape(String value) {
		// Backslashes are escaped first so the escapes added after them are not doubled: "a,b"
		// becomes "a\,b".
		return StringUtils.defaultString(value).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
	}

	/** @return the event as a VCALENDAR with one VEVENT */
	private static String toIcs(Event event, String uid) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		// iCalendar lines end in CRLF.
		StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//PrileLia//Desktop//EN\r\nBEGIN:VEVENT\r\n");
		ics.append("UID:").append(uid).append("\r\n");
		ics.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
		if (event.isAllday() && event.getAllDayStartTime() != null && event.getAllDayEndTime() != null) {
			// Dashes are dropped from the stored all-day strings, which are otherwise copied as
			// is.
			ics.append("DTSTART;VALUE=DATE:").append(event.getAllDayStartTime().replace("-", "")).append("\r\n");
			ics.append("DTEND;VALUE=DATE:").append(event.getAllDayEndTime().replace("-", "")).append("\r\n");
		} else if (event.isAllday()) {
			SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
			ics.append("DTSTART;VALUE=DATE:").append(date.format(event.getStartTime())).append("\r\n");
			ics.append("DTEND;VALUE=DATE:").append(date.format(event.getEndTime())).append("\r\n");
		} else {
			ics.append("DTSTART:").append(utc.format(event.getStartTime())).append("\r\n");
			ics.append("DTEND:").append(utc.format(event.getEndTime())).append("\r\n");
		}
		ics.append("SUMMARY:").append(escape(event.getTitle())).append("\r\n");
		if (!StringUtils.isEmpty(event.getLocation())) {
			ics.append("LOCATION:").append(escape(event.getLocation())).append("\r\n");
		}
		if (!StringUtils.isEmpty(event.getComment())) {
			ics.append("DESCRIPTION:").append(escape(event.getComment())).append("\r\n");
		}
		if (event.getRecurrence() != null) {
			for (String line : event.getRecurrence().split("\r?\n")) {
				// Only RRULE, EXDATE and RDATE lines of the stored recurrence are written.
				if (line.startsWith("RRULE") || line.startsWith("EXDATE") || line.startsWith("RDATE")) {
					ics.append(line).append("\r\n");
				}
			}
		}
		ics.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
		return ics.toString();
	}
}
