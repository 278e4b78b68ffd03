package com.prilelia.desktop.model.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * class for parsing and inserting new events.
 *
 */
public class EventEntry extends Entry {

    /**
     * Confidential visibility.
     */
    public final static String CONFIDENTIAL = "http://schemas.google.com/g/2005#event.confidential";

    /**
     * Default visibility.
     */
    public final static String DEFAULT = "http://schemas.google.com/g/2005#event.default";
    /**
     * Private visibility.
     */
    public final static String PRIVATE = "http://schemas.google.com/g/2005#event.private";
    /**
     * Public visibility.
     */
    public final static String PUBLIC = "http://schemas.google.com/g/2005#event.public";

    /**
     * Transparent transparency.
     */
    public final static String TRANSPARENT = "http://schemas.google.com/g/2005#event.transparent";

    /**
     * Opaque transparency.
     */
    public final static String OPAQUE = "http://schemas.google.com/g/2005#event.opaque";

    /**
     * id.
     */
    @Key
    public String id;


    /**
     * Content.
     */
    @Key
    public String content;

    /**
     * etag – The entity tag is a string value which allows the developer to detect if the resource has changed since the time the resource was accessed.
     */
    @Key("@gd:etag")
    public String etag;

    /**
     * Transparency of the event: TRANSPARENT, OPAQUE.
     */
    @Key("gd:transparency")
    public ValueObj transparency;

    /**
     * Visibility of the event: CONFIDENTIAL, DEFAULT, PRIVATE, PUBLIC.
     */
    @Key("gd:visibility")
    public ValueObj visibility;

    /**
     * status – Status of the event (confirmed/tentative/canceled).
     */
    @Key("gd:eventStatus")
    public ValueObj eventStatus;

    /**
     * @return whether this entry represents a deleted event
     */
    public boolean isDeleted() {
        // Only the canceled status counts as deleted. A missing gd:eventStatus means not deleted.
        // The visibility and transparency constants above are compared the same way, against the
        // value of a ValueObj.
        if ((eventStatus != null) && "http://schemas.google.com/g/2005#event.canceled".equals(eventStatus.value))
            return true;

        return false;
    }

    /**
     * times.
     */
    @Key("gd:when")
    public EventTimes eventTimes;

    /**
     * reminders. There are several reminders in one event.
     */
    @Key("gd:reminder")
    public List<ReminderEntity> reminders;

    /**
     * attendees.
     */
    @Key("gd:who")
    public List<AttendeeEntity> attendees;

    /**
     * location.
     */
    @Key("gd:where")
    public ValueStringObj location;


    /**
     * recurrence, an RRULE (e.g. RRULE:FREQ=WEEKLY;BYDAY=MO).
     */
    @Key("gd:recurrence")
    public String recurrence;


    /**
     * category.
     */
    @Key("category")
    public Category category;

    /**
     * Unique iCalUID id.
     */
    @Key("gCal:uid")
    public ValueObj iCalUID;

    /**
     * Whether guests can modify.
     */
    @Key("gCal:guestsCanModify")
    public ValueObj guestsCanModify;

    /**
     * Whether guests can add other guests.
     */
    @Key("gCal:guestsCanInviteOthers")
    public ValueObj guestsCanInviteOthers;

    /**
     * Whether guests can see other guests.
     */
    @Key("gCal:guestsCanSeeGuests")
    public ValueObj guestsCanSeeGuests;

    /**
     * Whether everyone can add themselves as guests.
     */
    @Key("gCal:anyoneCanAddSelf")
    public ValueObj anyoneCanAddSelf;


    /**
     * Link between a recurring event and an exception instance of a recurring event.
     */
    @Key("gd:originalEvent")
    public OriginalEvent originalEvent;


    /**
     * Whether event notifications are sent.
     */
    @Key("gCal:sendEventNotifications")
    public ValueObj sendEventNotifications;

    /**
     * The cast holds because Entry parses the response as getClass(). The override also makes the
     * package-private insert public.
     */
    @Override
    public EventEntry executeInsert(HttpTransport transport, GenericUrl url) {
        return (EventEntry) super.executeInsert(transport, url);
    }

    /**
     * Same cast reasoning as executeInsert, and likewise made public.
     */
    @Override
    public EventEntry executeUpdate(HttpTransport transport, GenericUrl url) {
        return (EventEntry) super.executeUpdate(transport, url);
    }

    /**
     * Returns the updated element as the raw string from the feed, unparsed.
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * These overrides only delegate to Entry.
     */
    @Override
    public String getAlternateLink() {
        return super.getAlternateLink();
    }

    @Override
    public String getSelfLink() {
        return super.getSelfLink();
    }

    @Override
    public String getEditLink() {
        return super.getEditLink();
    }

    /**
     * Reads one entry from a full link. Despite its name, request is the transport the GET is
     * built from.
     */
    public static EventEntry executeGet(HttpTransport request, String link) {
        HttpRequest get = request.buildGetRequest();
        get.setUrl(link);
        return RedirectHandler.execute(get).parseAs(EventEntry.class);
    }
}
