/*
 * Turns a CalDAV PROPFIND multistatus response into TaskListInfo entries. The properties of the
 * current response element are gathered into fields as their end tags arrive. At the end of each
 * propstat, a resource is added once if it is both a collection and a calendar, has a non-blank
 * href, and lists VTODO among its components when requireTodo is set. The end of each response
 * resets all fields for the next resource. Element text builds up in the shared buffer, which
 * every start tag empties.
 */
package com.prilelia.desktop.network.tasks;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a CalDAV response that lists the task lists.
 */
final class TaskListPropfindHandler extends DefaultHandler {
    private final StringBuilder textBuffer;
    private final List<TaskListInfo> entries;
    /**
     * When false, calendars are accepted whether or not their component set lists VTODO.
     */
    private boolean requireTodo;

    /**
     * Stops a response that has several propstat blocks from being added more than once.
     */
    private boolean alreadyAdded;
    private boolean inTodoComp;
    private String href;
    private String displayName;
    private String ctag;
    private String syncToken;
    private boolean isCollection;
    private boolean isCalendar;
    private boolean inPropstat;
    private boolean inComponentSet;

    /**
     * @param textBuffer a StringBuilder for parsing the XML
     * @param entries the list where to put the task lists
     * @param requireTodo VTODO must be supported?
     */
    public TaskListPropfindHandler(StringBuilder textBuffer, List<TaskListInfo> entries, boolean requireTodo) {
        this.textBuffer = textBuffer;
        this.entries = entries;
        this.requireTodo = requireTodo;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Emptying the buffer at every start tag means that, at an end tag, it holds only the text
        // since the most recent start tag.
        this.textBuffer.setLength(0);
        if (StringUtils.equals(uri, "DAV:")) {
            if (localName.equals("propstat")) {
                this.inPropstat = true;
            }
        } else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
            if (localName.equals("supported-calendar-component-set")) {
                this.inComponentSet = true;
            } else if (this.inComponentSet && localName.equals("comp")) {
                String name = attributes.getValue("name");
                if (StringUtils.equals(name, "VTODO")) {
                    this.inTodoComp = true;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (StringUtils.equals(uri, "DAV:")) {
            // An href inside a propstat is skipped, so only the response's own href is kept.
            if (!this.inPropstat && localName.equals("href")) {
                // href - save the href
                this.href = this.textBuffer.toString();
            } else if (localName.equals("collection")) {
                this.isCollection = true;
            } else if (localName.equals("displayname")) {
                // displayname - save
                this.displayName = this.textBuffer.toString();
            } else if (localName.equals("sync-token")) {
                this.syncToken = this.textBuffer.toString();
            } else if (localName.equals("response")) {
                this.href = null;
                this.displayName = null;
                this.ctag = null;
                this.syncToken = null;
                this.isCollection = false;
                this.isCalendar = false;
                this.inPropstat = false;
                this.inTodoComp = false;
                this.inComponentSet = false;
                this.alreadyAdded = false;
            } else if (localName.equals("propstat")) {
                this.inPropstat = false;
                // Example: a collection and calendar whose component set lists VEVENT and VTODO is
                // added; with only VEVENT it is added only when requireTodo is false.
                if (this.isCollection
                        && this.isCalendar
                        && !StringUtils.isBlank(this.href)
                        && (this.inTodoComp || !this.requireTodo)) {
                    if (!this.alreadyAdded) {
                        this.alreadyAdded = true;
                        this.entries
                                .add(new TaskListInfo(this.href,
                                        this.displayName, this.syncToken,
                                        this.ctag));
                    }
                }
            }
        } else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
            if (localName.equals("calendar")) {
                this.isCalendar = true;
            } else if (localName.equals("supported-calendar-component-set")) {
                this.inComponentSet = false;
            }
        } else if (StringUtils.equals(uri, "http://calendarserver.org/ns/")) {
            if (localName.equals("getctag")) {
                // The ctag comes from the calendarserver namespace, not from DAV: or CalDAV.
                this.ctag = this.textBuffer.toString();
            }
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one text node in several chunks, so each chunk is appended rather than
        // assigned.
        this.textBuffer.append(new String(ch, start, length));
    }

}
