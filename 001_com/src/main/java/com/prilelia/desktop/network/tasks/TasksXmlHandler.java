/*
 * Collects tasks from a CalDAV multistatus response. Each calendar-data element is parsed by the
 * CalDavClient into a GTasksTask in the given time zone. When the enclosing response closes, the
 * task gets that response's href as its URL and is added to tasks. Text goes into the shared
 * buffer, which every start tag empties.
 */
package com.prilelia.desktop.network.tasks;

import com.prilelia.desktop.model.db.GTasksTask;

import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class TasksXmlHandler extends DefaultHandler {
	private CalDavClient parser;
	private StringBuilder textBuffer;
	private List tasks;
	private GTasksTask currentTask;
	private String lastHref;
	private TimeZone timeZone;
	
    public TasksXmlHandler(CalDavClient parser,
			StringBuilder textBuffer, List tasks, TimeZone timeZone) {
		super();
		this.parser = parser;
		this.textBuffer = textBuffer;
		this.tasks = tasks;
		this.timeZone = timeZone;
	}
	
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		this.textBuffer.setLength(0);
	}

	public final void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (StringUtils.equals(uri, "DAV:")) {
            // Each href overwrites lastHref, so the last href seen before the response ends
            // becomes the task's URL.
            if (localName.equals("href")) {
                // href - save the href
            	this.lastHref = this.textBuffer.toString();
            } else if (localName.equals("response")) {
            	// A response without calendar-data, or one whose parse returned null, adds
            	// nothing.
            	if (this.currentTask != null) {
            		this.currentTask.setUrl(this.lastHref);
            		this.tasks.add(this.currentTask);
            		this.currentTask = null;
            	}
            }
		} else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
    		if (localName.equals("calendar-data")) {
    			this.currentTask = this.parser.parseCalendarTaskData(this.textBuffer.toString(), this.timeZone);
    		}
		}
	}

	public final void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		this.textBuffer.append(new String(ch, start, length));
	}
}
