package com.prilelia.desktop.network.tasks;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the multistatus answer of a PROPFIND for calendar collections. Every response is added (when
 * {@code requireCalendar}, only those of the resource type calendar); an entry is valid when it has an href and
 * supports the wanted component.
 */
public final class CalendarListHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

	private final StringBuilder textBuffer;
	private final List<CalDavCalendarEntry> entries;
	private final boolean todo;
	private final boolean requireCalendar;

	private CalDavCalendarEntry current;
	private boolean inPropstat;
	private boolean isCalendar;
	private boolean hasComponentSet;
	private boolean hasWantedComponent;

	/**
	 * @param textBuffer buffer for the element texts
	 * @param entries where the calendars are added
	 * @param todo true for task lists (VTODO), false for event calendars (VEVENT)
	 * @param requireCalendar only collections of the resource type calendar are valid
	 */
	public CalendarListHandler(StringBuilder textBuffer, List<CalDavCalendarEntry> entries, boolean todo, boolean requireCalendar) {
		this.textBuffer = textBuffer;
		this.entries = entries;
		this.todo = todo;
		this.requireCalendar = requireCalendar;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		textBuffer.setLength(0);
		if (DAV.equals(uri) && "response".equals(localName)) {
			current = new CalDavCalendarEntry();
			isCalendar = false;
			hasComponentSet = false;
			hasWantedComponent = false;
		} else if (DAV.equals(uri) && "propstat".equals(localName)) {
			inPropstat = true;
		} else if (CALDAV.equals(uri) && "supported-calendar-component-set".equals(localName)) {
			hasComponentSet = true;
		} else if (CALDAV.equals(uri) && "comp".equals(localName)) {
			if ((todo ? "VTODO" : "VEVENT").equals(attributes.getValue("name"))) {
				hasWantedComponent = true;
			}
		} else if (CALDAV.equals(uri) && "calendar".equals(localName)) {
			isCalendar = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (current == null) {
			return;
		}
		String text = textBuffer.toString().trim();
		if (DAV.equals(uri)) {
			if ("href".equals(localName) && !inPropstat) {
				current.url = text;
			} else if ("displayname".equals(localName)) {
				current.name = text;
			} else if ("sync-token".equals(localName)) {
				current.syncToken = text;
			} else if ("propstat".equals(localName)) {
				inPropstat = false;
			} else if ("response".equals(localName)) {
				current.valid = !StringUtils.isBlank(current.url)
						&& (hasWantedComponent || !hasComponentSet);
				if (StringUtils.isBlank(current.name) && current.url != null) {
					current.name = StringUtils.substringAfterLast(StringUtils.removeEnd(current.url, "/"), "/");
				}
				if (isCalendar || !requireCalendar) {
					entries.add(current);
				}
				current = null;
			}
		} else if ("calendar-color".equals(localName)) {
			current.color = text;
		} else if ("getctag".equals(localName)) {
			current.ctag = text;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		textBuffer.append(ch, start, length);
	}
}
