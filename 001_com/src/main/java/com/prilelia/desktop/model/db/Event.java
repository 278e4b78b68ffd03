/*
 * Holds one calendar event as a persisted entity and fills it from two kinds of server data: a
 * feed entry with schema-URI visibility and transparency values, and a JSON list entry with plain
 * strings, recurrence rules, attachments and conference data. Both fillWithData variants overwrite
 * title, location, comment, times, reminders and attendees. For rows already saved, they drop the
 * stored parsed recurrence, and they link recurrence exceptions to a master row through a database
 * lookup. After that, EventDisplayHelper recomputes the display flags. The static helpers build
 * new events by copying user-visible details from an existing one without its server identifiers,
 * then adjust the copy into either a recurrence exception or an independent duplicate.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.json.AttachmentEntity;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.WeblinkImageCache;
import com.prilelia.desktop.model.google.AttendeeEntity;
import com.prilelia.desktop.model.google.DateUtil;
import com.prilelia.desktop.model.google.EventEntry;
import com.prilelia.desktop.model.google.Link;
import com.prilelia.desktop.model.google.ReminderEntity;
import com.prilelia.desktop.model.oauth2.EventListAttendee;
import com.prilelia.desktop.model.oauth2.EventListEntry;
import com.prilelia.desktop.model.oauth2.EventListReminder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Entity;
import javax.persistence.Transient;

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;

import org.apache.commons.lang.StringUtils;

@Entity
public class Event extends SimpleEvent implements PrimaryKeyed, Cloneable {

    /**
     * Server-side event id; the JSON fill looks up a master event by this value, and isNew treats
     * a null or empty value as not yet synced.
     */
    private String identifier;


    /**
     * iCalendar UID; the feed fill uses it to find the master of an exception, and
     * setOrigEventDataFromEvent derives a reference id from it.
     */
    private String iCalUID;

    private boolean sendNotifications;

    private boolean editable;

    private boolean canGuestsInviteOthers;

    private boolean canGuestsModify;

    private boolean canGuestsSeeGuests;

    /**
     * Holds either the feed's self link or the fixed text "OAuth2" written by the JSON fill; any
     * non-empty value makes isNew return false.
     */
    private String selfLink;

    private String alternateLink;

    private String webcontentLink;

    private int webcontentWidth;

    private int webcontentHeight;

    // Transient fields
    @Transient
    private boolean _origAllDay;


    @Transient
    private String _debugstring;

    /**
     * Zone ids copied as text from the JSON entry's start and end; they are not used to parse the
     * stored times, and the feed fill never sets them.
     */
    private String startTimeZone;

    private String endTimeZone;

    /**
     * Creation and modification stamps come only from the JSON fill, parsed in the calendar's time
     * zone.
     */
    private Date creationDate;

    private Date modificationDate;

    @Transient
    private String _cusAppPkg;

    @Transient
    private String _cusAppUri;

    private String origCalendarId;

    private String creatorEmail;

    private String creatorName;

    private boolean creatorSelf;

    /**
     * Stored as a position in MeetingResponseType.values(); null and 0 both read back as Unknown
     * through getExchangeMyResponseTypeAsEnum.
     */
    private Integer exchangeMyResponseType;

    private Date exchangeAppointmentReplyTime;

    private Integer exchangeResponseTypeToUpload;

    private boolean exchangeIsResponseRequested;

    private boolean isFromMe;

    private boolean isMeeting;

    private String organizer;

    /**
     * The conference fields are filled by AppUtils.applyConferenceData, or all eight are cleared
     * together when the JSON entry has no conference data.
     */
    private String conferenceName;

    private String conferenceType;

    private String conferenceIconUri;

    private String conferenceNotes;

    private String conferenceStatusCode;

    private String conferenceId;

    private String conferenceSignature;

    private String conferenceEntryPointsJson;

    /**
     * Kept apart from the title set through setTitle; only its own getter and setter touch it.
     */
    @Transient
    private String _title;

    /**
     * A fresh event starts as DEFAULT and OPAQUE. The feed fill keeps these when the entry gives
     * no value or an unknown one, and toString relies on transparency being non-null.
     */
    public Event() {
        setVisibility(VisibilityType.DEFAULT);
        setTransparency(TransparencyType.OPAQUE);
    }

    public String getAlternateLink() {
        return alternateLink;
    }

    public void setAlternateLink(String alternateLink) {
        this.alternateLink = alternateLink;
    }

    public boolean isCanGuestsInviteOthers() {
        return canGuestsInviteOthers;
    }

    public void setCanGuestsInviteOthers(boolean canGuestsInviteOthers) {
        this.canGuestsInviteOthers = canGuestsInviteOthers;
    }

    public boolean isCanGuestsModify() {
        return canGuestsModify;
    }

    public void setCanGuestsModify(boolean canGuestsModify) {
        this.canGuestsModify = canGuestsModify;
    }

    public boolean isCanGuestsSeeGuests() {
        return canGuestsSeeGuests;
    }

    public void setCanGuestsSeeGuests(boolean canGuestsSeeGuests) {
        this.canGuestsSeeGuests = canGuestsSeeGuests;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }


    public String getiCalUID() {
        return iCalUID;
    }

    public void setiCalUID(String iCalUID) {
        this.iCalUID = iCalUID;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSelfLink() {
        return selfLink;
    }

    public void setSelfLink(String selfLink) {
        this.selfLink = selfLink;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public void setSendNotifications(boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
    }

    public int getWebcontentHeight() {
        return webcontentHeight;
    }

    public void setWebcontentHeight(int webcontentHeight) {
        this.webcontentHeight = webcontentHeight;
    }

    public String getWebcontentLink() {
        return webcontentLink;
    }

    public void setWebcontentLink(String webcontentLink) {
        this.webcontentLink = webcontentLink;
    }

    public int getWebcontentWidth() {
        return webcontentWidth;
    }

    public void setWebcontentWidth(int webcontentWidth) {
        this.webcontentWidth = webcontentWidth;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String title) {
        this._title = title;
    }

    /**
     * True only when identifier, selfLink and the Android id are all null or empty. After the JSON
     * fill, selfLink is "OAuth2", so such an event never counts as new. createCopyOfEvent clears
     * all three, so its copy does count as new.
     */
    public boolean isNew() {
        return (getIdentifier() == null || getIdentifier().length() == 0) &&
                (getSelfLink() == null || getSelfLink().length() == 0) &&
                (get_androidId() == null || get_androidId().length() == 0);
    }

    /**
     * Fills this event from a feed entry. Visibility and transparency are mapped from schema URIs,
     * and each guest permission treats a missing value as false.
     */
    public void fillWithData(com.prilelia.desktop.model.db.Calendar calendar, EventEntry e, CalendarDataManager calendarData) {
        this.setIdentifier(e.id);
        if (e.iCalUID != null) {
            this.setiCalUID(e.iCalUID.value);
        }
        this.setFkCalendar(calendar.getPk());
        this.setDeleted(e.isDeleted());

        this.setAlternateLink(e.getAlternateLink());
        this.setSelfLink(e.getSelfLink());

        this.setTitle(e.title);
        if (e.location != null) {
            this.setLocation(e.location.value);
        } else {
            this.setLocation(null);
        }
        this.setCommentAndParseEmbeddedObjects(e.content, calendarData);

        this.setRecurrence(e.recurrence);

        // A pk of 0 means the row was never stored, so there is nothing to delete. For stored
        // rows, both the saved ParsedRecurrence rows and the in-memory parse are dropped, because
        // the recurrence text was just replaced.
        if (this.getPk() != 0) {
            Database.getInstance().deleteWhere("fkEvent=" + this.getPk(), ParsedRecurrence.class, null);
            this.set_parsedRecurrence(null); // invalidate the recurrence info
        }


        // A visibility URI that matches no branch leaves the current visibility unchanged.
        if (e.visibility != null && e.visibility.value != null) {
            if (e.visibility.value.equals("http://schemas.google.com/g/2005#event.confidential")) {
                this.setVisibility(VisibilityType.CONFIDENTIAL);
            } else if (e.visibility.value.equals("http://schemas.google.com/g/2005#event.default")) {
                this.setVisibility(VisibilityType.DEFAULT);
            } else if (e.visibility.value.equals("http://schemas.google.com/g/2005#event.private")) {
                this.setVisibility(VisibilityType.PRIVATE);
            } else if (e.visibility.value.equals("http://schemas.google.com/g/2005#event.public")) {
                this.setVisibility(VisibilityType.PUBLIC);
            }
        }

        // An unknown transparency URI likewise leaves the current transparency unchanged.
        if (e.transparency != null && e.transparency.value != null) {
            if (e.transparency.value.equals("http://schemas.google.com/g/2005#event.opaque")) {
                this.setTransparency(TransparencyType.OPAQUE);
            } else if (e.transparency.value.equals("http://schemas.google.com/g/2005#event.transparent")) {
                this.setTransparency(TransparencyType.TRANSPARENT);
            }
        }

        // Timed values are read in the calendar's zone. All-day values are read in GMT instead
        // when the alldaygmt property is on.
        TimeZone defaultTimeZone = calendarData.getTimeZone();

        // event times
        if (e.eventTimes != null) {
            // A date-only value is exactly as long as the ten-character pattern, while a date-time
            // value is longer, so length alone decides all-day. For timed events the all-day
            // strings are not touched in this branch.
            this.setAllday(e.eventTimes.startTime.length() <= "yyyy-MM-dd".length());
            if (this.isAllday()) {
                this.setAllDayStartTime(e.eventTimes.startTime);
                this.setAllDayEndTime(e.eventTimes.endTime);
            }
            // Timed events never reach this branch, because it also requires the all-day flag; the
            // original-start parsing below uses the same zone choice.
            if (this.isAllday() && PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
                // convert the time into the GMT timezone, e.g. only shift the date
                TimeZone gmt = LabeledPart.parseTimeZone("gmt");

                this.setStartTime(DateUtil.getDateTimeFromRFC3339(e.eventTimes.startTime, gmt));
                this.setEndTime(DateUtil.getDateTimeFromRFC3339(e.eventTimes.endTime, gmt));
            } else {
                this.setStartTime(DateUtil.getDateTimeFromRFC3339(e.eventTimes.startTime, defaultTimeZone));
                this.setEndTime(DateUtil.getDateTimeFromRFC3339(e.eventTimes.endTime, defaultTimeZone));
            }

            // The reminder list is replaced on every fill, never merged. With times present,
            // reminders come from eventTimes; otherwise they come from the entry's top-level list.
            this._cachedReminders = new ArrayList<Reminder>();
            if (e.eventTimes.reminders != null) {
                if (e.eventTimes.reminders.size() > 0) {
                    for (ReminderEntity r : e.eventTimes.reminders) {
                        this._cachedReminders.add(new Reminder(r));
                    }
                }
            }
        } else {
            // Without times, start, end, the all-day flag and both date strings are all cleared.
            this.setStartTime(null);
            this.setEndTime(null);
            this.setAllday(false);

            this.setAllDayStartTime(null);
            this.setAllDayEndTime(null);

            this._cachedReminders = new ArrayList<Reminder>();
            if (e.reminders != null) {
                if (e.reminders.size() > 0) {
                    for (ReminderEntity r : e.reminders) {
                        this._cachedReminders.add(new Reminder(r));
                    }
                }
            }
        }

        // Attendees are rebuilt from scratch; an absent or empty list yields an empty list, not
        // null.
        this._cachedAttendees = new ArrayList<Attendee>();
        if (e.attendees != null) {
            if (e.attendees.size() > 0) {
                for (AttendeeEntity r : e.attendees) {
                    this._cachedAttendees.add(new Attendee(r));
                }
            }
        }

        // Display flags are recomputed only after title, times, reminders and attendees are set,
        // with null passed as the translations.
        EventDisplayHelper.updateEventFlags(this, null, calendarData);

        // Each permission is true only when the flag is present and true, so a missing flag clears
        // any earlier value.
        this.setSendNotifications(e.sendEventNotifications != null &&
                e.sendEventNotifications.isTrue());
        this.setCanGuestsInviteOthers(e.guestsCanInviteOthers != null &&
                e.guestsCanInviteOthers.isTrue());
        this.setCanGuestsModify(e.guestsCanModify != null &&
                e.guestsCanModify.isTrue());
        this.setCanGuestsSeeGuests(e.guestsCanSeeGuests != null &&
                e.guestsCanSeeGuests.isTrue());

        // For an exception, the master's href becomes the reference id, and the original start is
        // parsed with the same zone rule as the event's own times.
        if (e.originalEvent != null && e.originalEvent.id != null) {
            this.setFkOrigEventID(e.originalEvent.href);
            if (this.isAllday() && PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
                this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalEvent.when.startTime,
                        LabeledPart.parseTimeZone("gmt")));
            } else {
                this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalEvent.when.startTime,
                        defaultTimeZone));
            }
            // find the corresponding event in the database
            if (this.getiCalUID() != null) {
                // The lookup matches iCalUID within the same calendar among rows with fkOrigEvent
                // 0, meaning rows that point at no master. The first match's pk is used, and -1
                // records that no master is stored.
                List<String> values = new ArrayList<String>();
                values.add(this.getiCalUID());
                values.add(Integer.toString(calendar.getPk()));
                List<Event> events = Database.getInstance().selectWhere(Event.class,
                        "fkOrigEvent=0 AND iCalUID=? AND fkCalendar=?",
                        values);
                if (events.size() > 0) {
                    this.setFkOrigEvent(events.get(0).getPk());
                } else {
                    this.setFkOrigEvent(-1);
                }

            } else {
                // Problem:  We don't have a ical identifier, so we can't find the original recurrence.
                this.setFkOrigEvent(-1);
            }
        }

        // Only the first link with the webContent rel is used. Its image fetch starts
        // asynchronously, with the second argument false when the display is "CHIP". With no such
        // link, weblink and webtype keep their earlier values.
        if (e.links != null) {
            for (Link link : e.links) {
                if ("http://schemas.google.com/gCal/2005/webContent".equals(link.rel)) {
                    this.setWeblink(link.href);
                    this.setWebtype(link.type);
                    boolean noHeight = link.webContent != null && "CHIP".equals(link.webContent.display);
                    WeblinkImageCache.getInstance().fetchAsync(link.href, !noHeight, false);
                    break;
                }
            }
        }
    }

    /**
     * Fills this event from a JSON list entry. Unlike the feed fill, a missing guest permission or
     * useDefault keeps the current value. Attachments become null when absent, and exceptions find
     * their master by identifier rather than iCalUID.
     */
    public void fillWithData(com.prilelia.desktop.model.db.Calendar calendar, EventListEntry e, CalendarDataManager calendarData) {
        this.setIdentifier(e.id);
        if (e.iCalUID != null) {
            this.setiCalUID(e.iCalUID);
        }
        this.setSelfLink("OAuth2");
        this.setFkCalendar(calendar.getPk());
        // Only status "cancelled" marks the event deleted; StringUtils.equals treats a null status
        // as not equal.
        this.setDeleted(StringUtils.equals("cancelled", e.status));

        this.setEventColorIndex(e.colorId);

        // Both flags are reset, so a pending local change or an earlier failed upload is no longer
        // flagged once the server data overwrites the fields.
        this.setUploadError(false);
        this.setNeedsUpload(false);

        if (e.creator != null) {
            this.setCreatorName(e.creator.displayName);
            this.setCreatorEmail(e.creator.email);
            this.setCreatorSelf(e.creator.self);
        } else {
            this.setCreatorName(null);
            this.setCreatorEmail(null);
            this.setCreatorSelf(false);
        }

        this.setTitle(e.summary);
        if (e.location != null) {
            this.setLocation(e.location);
        } else {
            this.setLocation(null);
        }
        this.setCommentAndParseEmbeddedObjects(e.description, calendarData);

        // Attachments end up null, not an empty list, when the entry has none; addAttachment is
        // called only after a fresh list is in place.
        this._cachedAttachments = null;
        if (e.attachments != null) {
            this._cachedAttachments = new ArrayList<Attachment>();
            for (AttachmentEntity a : e.attachments) {
                this.addAttachment(new Attachment(a));
            }
        }
        // Built from the raw entry before the times below are set, so buildRecurrenceString reads
        // e and never this event's start or end.
        this.setRecurrence(buildRecurrenceString(e.recurrence, e, calendar, calendarData));

        if (this.getPk() != 0) {
            Database.getInstance().deleteWhere("fkEvent=" + this.getPk(), ParsedRecurrence.class, null);
            this.set_parsedRecurrence(null); // invalidate the recurrence info
        }

        // A null visibility resets to DEFAULT, while an unknown non-null value leaves the current
        // one.
        if (e.visibility != null) {
            if (e.visibility.equals(EventListEntry.VIS_CONFIDENTIAL)) {
                this.setVisibility(VisibilityType.CONFIDENTIAL);
            } else if (e.visibility.equals(EventListEntry.VIS_DEFAULT)) {
                this.setVisibility(VisibilityType.DEFAULT);
            } else if (e.visibility.equals(EventListEntry.VIS_PRIVATE)) {
                this.setVisibility(VisibilityType.PRIVATE);
            } else if (e.visibility.equals(EventListEntry.VIS_PUBLIC)) {
                this.setVisibility(VisibilityType.PUBLIC);
            }
        } else {
            this.setVisibility(VisibilityType.DEFAULT);
        }

        // A null or opaque value gives OPAQUE, and transparent gives TRANSPARENT. Any other value
        // leaves the current transparency.
        if (e.transparency != null && !e.transparency.equals(EventListEntry.TRANSP_OPAQUE)) {
            if (e.transparency.equals(EventListEntry.TRANSP_TRANSPARENT)) {
                this.setTransparency(TransparencyType.TRANSPARENT);
            }
        } else {
            this.setTransparency(TransparencyType.OPAQUE);
        }
        // Status "tentative" overrides whichever transparency was just chosen.
        if (StringUtils.equals("tentative", e.status)) {
            this.setTransparency(TransparencyType.TENTATIVE);
        }

        TimeZone defaultTimeZone = calendarData.getTimeZone();

        // event times
        if (e.start != null) {
            // A start that carries a date rather than a dateTime makes the event all-day. e.end is
            // read together with e.start, so it must be present whenever start is.
            this.setAllday(e.start.date != null);
            if (this.isAllday()) {
                this.setAllDayStartTime(e.start.date);
                this.setAllDayEndTime(e.end.date);
            } else {
                this.setAllDayStartTime(null);
                this.setAllDayEndTime(null);
            }

            // Both all-day branches parse the date fields, and only the zone differs between them.
            if (this.isAllday() && PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
                // convert the time into the GMT timezone, e.g. only shift the date
                TimeZone gmt = LabeledPart.parseTimeZone("gmt");

                this.setStartTime(DateUtil.getDateTimeFromRFC3339(e.start.date, gmt));
                this.setEndTime(DateUtil.getDateTimeFromRFC3339(e.end.date, gmt));
            } else if (this.isAllday()) {
                this.setStartTime(DateUtil.getDateTimeFromRFC3339(e.start.date, defaultTimeZone));
                this.setEndTime(DateUtil.getDateTimeFromRFC3339(e.end.date, defaultTimeZone));
            } else {
                // Timed events always use the calendar's zone here, whatever the alldaygmt
                // property says.
                this.setStartTime(DateUtil.getDateTimeFromRFC3339(e.start.dateTime,
                        defaultTimeZone));
                this.setEndTime(DateUtil.getDateTimeFromRFC3339(e.end.dateTime,
                        defaultTimeZone));
            }

            this.setStartTimeZone(e.start.timeZone);
            this.setEndTimeZone(e.end.timeZone);

            // Only override reminders are taken. When the entry uses its default reminders, this
            // list stays empty and useGCReminders carries that choice.
            this._cachedReminders = new ArrayList<Reminder>();
            if (e.reminders != null && e.reminders.overrides != null) {
                if (e.reminders.overrides.size() > 0) {
                    for (EventListReminder.Overrides r : e.reminders.overrides) {
                        this._cachedReminders.add(new Reminder(r));
                    }
                }
            }
        } else {
            this.setStartTime(null);
            this.setStartTimeZone(null);
            this.setEndTime(null);
            this.setEndTimeZone(null);
            this.setAllday(false);

            this.setAllDayStartTime(null);
            this.setAllDayEndTime(null);

            this._cachedReminders = new ArrayList<Reminder>();
            if (e.reminders != null && e.reminders.overrides != null) {
                if (e.reminders.overrides.size() > 0) {
                    for (EventListReminder.Overrides r : e.reminders.overrides) {
                        this._cachedReminders.add(new Reminder(r));
                    }
                }
            }
        }

        this.setCreationDate(DateUtil.getDateTimeFromRFC3339(e.created, defaultTimeZone));
        this.setModificationDate(DateUtil.getDateTimeFromRFC3339(e.updated, defaultTimeZone));

        // useGCReminders changes only when the entry has a reminders object; otherwise the earlier
        // value stays.
        if (e.reminders != null) {
            this.setUseGCReminders(e.reminders.useDefault);
        }

        // SMS reminders come from a private extended property holding semicolon-separated numbers.
        // For example, "10;30" adds two SMS reminders with 10 and 30 and switches off default
        // reminders, overriding the useDefault set just above. _cachedReminders is non-null here
        // because both branches created it, and a non-numeric token throws NumberFormatException
        // out of this method.
        if (e.extendedProperties != null && e.extendedProperties.privateMap != null) {
            String sms = e.extendedProperties.privateMap.get("com.prilelia.SMSList");
            if (sms != null) {
                String[] smsMinutes = StringUtils.split(sms, ";");
                for (String s : smsMinutes) {
                    Reminder reminder = new Reminder(Integer.parseInt(s), null);
                    reminder.setMethod(BaseReminder.ReminderMethod.SMS);
                    this._cachedReminders.add(reminder);
                    this.setUseGCReminders(false);
                }
            }
        }

        this._cachedAttendees = new ArrayList<Attendee>();
        if (e.attendees != null) {
            if (e.attendees.size() > 0) {
                for (EventListAttendee r : e.attendees) {
                    this._cachedAttendees.add(new Attendee(r));
                }
            }
        }

        // if there's no attendee for the organizer, create a new one with the organizer's data
        if (e.organizer != null) {
            // The organizer is appended only when no listed attendee already has the ORGANIZER
            // relation, so it is not added twice.
            boolean organizerFound = false;
            for (Attendee a : this._cachedAttendees) {
                if (a.getRelation() == Attendee.RelationType.ORGANIZER) {
                    organizerFound = true;
                    break;
                }
            }
            if (!organizerFound) {
                this._cachedAttendees.add(new Attendee(e.organizer));
            }
        }

        // Flags are recomputed after the organizer attendee may have been added.
        EventDisplayHelper.updateEventFlags(this, null, calendarData);

        // Each permission is copied only when present; a missing one keeps its previous value.
        if (e.guestsCanInviteOthers != null) {
            this.setCanGuestsInviteOthers(e.guestsCanInviteOthers);
        }
        if (e.guestsCanModify != null) {
            this.setCanGuestsModify(e.guestsCanModify);
        }
        if (e.guestsCanSeeOtherGuests != null) {
            this.setCanGuestsSeeGuests(e.guestsCanSeeOtherGuests);
        }

        // For an instance of a series, recurringEventId becomes the reference id.
        // originalStartTime must then be present, and its dateTime is preferred over its date.
        if (e.recurringEventId != null) {
            this.setFkOrigEventID(e.recurringEventId);

            if (this.isAllday() && PropertyUtils.getBooleanPropertyOrDefault("alldaygmt", false)) {
                if (e.originalStartTime.dateTime != null) {
                    this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalStartTime.dateTime, LabeledPart.parseTimeZone("gmt")));
                } else {
                    this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalStartTime.date, LabeledPart.parseTimeZone("gmt")));
                }
            } else {
                if (e.originalStartTime.dateTime != null) {
                    this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalStartTime.dateTime, defaultTimeZone));
                } else {
                    this.setOrigStartTime(DateUtil.getDateTimeFromRFC3339(e.originalStartTime.date, defaultTimeZone));
                }
            }
            if (e.recurringEventId != null) {
                // The master is looked up by server identifier among rows with fkOrigEvent 0 in
                // the same calendar. The first pk wins, and -1 is used when the master is not
                // stored.
                List<Object> values = new ArrayList<Object>();
                values.add(e.recurringEventId);
                values.add(Integer.valueOf(calendar.getPk()));
                List<Event> events = Database.getInstance().selectWhere(Event.class,
                        "fkOrigEvent=0 AND identifier=? AND fkCalendar=?",
                        values);
                if (events.size() > 0) {
                    this.setFkOrigEvent(events.get(0).getPk());
                } else {
                    this.setFkOrigEvent(-1);
                }
            } else {
                this.setFkOrigEvent(-1);
            }
        }

        // A gadget with an icon link sets weblink and webtype and starts an asynchronous fetch,
        // passing false as the second argument for the lowercase "chip" display. Without a gadget
        // both fields are cleared, unlike the feed fill.
        if (e.gadget != null && e.gadget.iconLink != null) {
            this.setWeblink(e.gadget.iconLink);
            this.setWebtype(e.gadget.type);
            boolean noHeight = e.gadget.display != null && "chip".equals(e.gadget.display);
            WeblinkImageCache.getInstance().fetchAsync(e.gadget.iconLink, !noHeight, false);
        } else {
            this.setWeblink(null);
            this.setWebtype(null);
        }

        // Conference data is either applied in full by AppUtils or wiped field by field, so no
        // value survives from an earlier download.
        if (e.conferenceData != null) {
            AppUtils.applyConferenceData(e.conferenceData, this);
        } else {
            this.setConferenceEntryPointsJson(null);
            this.setConferenceIconUri(null);
            this.setConferenceId(null);
            this.setConferenceName(null);
            this.setConferenceNotes(null);
            this.setConferenceSignature(null);
            this.setConferenceStatusCode(null);
            this.setConferenceType(null);
        }
    }

    /**
     * Builds the recurrence string with DTSTART and DTEND lines prepended to the given recurrence rules.
     */
    protected String buildRecurrenceString(List<String> oauthRecurrence,
            EventListEntry e, com.prilelia.desktop.model.db.Calendar calendar,
            CalendarDataManager calendarData) {
        // No rules yields null rather than a string holding only DTSTART and DTEND lines.
        if (oauthRecurrence == null || oauthRecurrence.size() == 0) {
            return null;
        }
        StringBuilder ret = new StringBuilder();
        // The zone id defaults to the calendar's and is replaced by the start's own zone when one
        // is given. That same id is used for formatting and written into the TZID parameter.
        String tzident = calendar.getTimezone();
        if (e.start.timeZone != null) {
            tzident = e.start.timeZone;
        }
        TimeZone tz = LabeledPart.parseTimeZone(tzident);
        // Timed events get DTSTART and DTEND lines with TZID and a local date-time; all-day events
        // get VALUE=DATE lines with the date only. For zone Z, the output starts "DTSTART;TZID=Z:"
        // followed by the formatted time, and each rule follows on its own line.
        if (e.start.dateTime != null) {
            SimpleDateFormat sdfWithTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            sdfWithTime.setTimeZone(tz);

            try {
                ret.append("DTSTART;TZID=" + tzident + ":" + sdfWithTime.format(
                        DateUtil.getDateTimeFromRFC3339(e.start.dateTime, tz)) + "\n");
                ret.append("DTEND;TZID=" + tzident + ":" + sdfWithTime.format(
                        DateUtil.getDateTimeFromRFC3339(e.end.dateTime, tz)) + "\n");
            } catch (Exception e1) {
                // On failure the stack trace is printed and building continues, so the result may
                // lack one or both date lines while the rules are still appended.
                e1.printStackTrace();
            }
        } else {
            SimpleDateFormat sdfWithoutTime = new SimpleDateFormat("yyyyMMdd");
            sdfWithoutTime.setTimeZone(tz);

            try {
                ret.append("DTSTART;VALUE=DATE:" + sdfWithoutTime
                        .format(DateUtil.getDateTimeFromRFC3339(e.start.date, tz)) + "\n");
                ret.append("DTEND;VALUE=DATE:" + sdfWithoutTime
                        .format(DateUtil.getDateTimeFromRFC3339(e.end.date, tz)) + "\n");

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Rules are appended unchanged, each ending with a newline, after the date lines.
        for (String r : oauthRecurrence) {
            ret.append(r + "\n");
        }
        return ret.toString();
    }

    /**
     * Start date of an all-day event as a date string without time.
     */
    private String allDayStartTime;

    /**
     * End date of an all-day event as a date string without time.
     */
    private String allDayEndTime;

    public String getAllDayEndTime() {
        return allDayEndTime;
    }

    public void setAllDayEndTime(String allDayEndTime) {
        this.allDayEndTime = allDayEndTime;
    }

    public String getAllDayStartTime() {
        return allDayStartTime;
    }

    public void setAllDayStartTime(String allDayStartTime) {
        this.allDayStartTime = allDayStartTime;
    }

    public String get_debugstring() {
        return _debugstring;
    }

    public void set_debugstring(String _debugstring) {
        this._debugstring = _debugstring;
    }

    /**
     * Copies the original event references from the given event.
     *
     * @param event Event for which the exception will be created
     */
    public void setOrigEventDataFromEvent(Event event) {
        // An unmodified custom occurrence already points at its master, so its references are
        // passed on; in the other two cases the given event itself becomes the master.
        if (event.isUnmodifiedCustomOccurrence()) {
            this.setFkOrigEvent(event.getFkOrigEvent());
            this.setFkOrigEventID(event.getFkOrigEventID());
        } else if (event.isMacEvent()) {
            this.setFkOrigEvent(event.getPk());
            // For a Mac event, the reference id is the Android id.
            this.setFkOrigEventID(event.get_androidId());
        } else {
            this.setFkOrigEvent(event.getPk());
            this.setFkOrigEventID(event.getiCalUID() != null ? event.getiCalUID().replaceAll("@google.com", "") : null);
        }
    }

    public boolean get_origAllDay() {
        return this._origAllDay;
    }

    public void set_origAllDay(boolean allDay) {
        this._origAllDay = allDay;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public void setStartTimeZone(String startTimeZone) {
        this.startTimeZone = startTimeZone;
    }

    public String getEndTimeZone() {
        return endTimeZone;
    }

    public void setEndTimeZone(String endTimeZone) {
        this.endTimeZone = endTimeZone;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns whether a single recurrence exception can be created for this event.
     */
    public boolean isCanCreateSingleRecurrenceException() {
        // False only for a Mac event with no Android id that is not itself a recurrence exception;
        // any other event may get an exception.
        if (isMacEvent() && get_androidId() == null && !isRecurrenceException()) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the current event can delete a single recurrence event.
     *
     * @param calendarData Context
     * @return Whether the event can delete a single recurrence event
     */
    public boolean isCanCreateDeleteSingleRecurrenceException(CalendarDataManager calendarData) {
        // Returns exactly what isCanCreateSingleRecurrenceException returns.
        if (isCanCreateSingleRecurrenceException()) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Dumps one name=value line per field for debugging; getTransparency().name() needs a
        // non-null transparency, which the constructor supplies.
        return "pk=" + getPk() +
                "\nfkCalendar=" + getFkCalendar() +
                "\nandroidid=" + get_androidId() +
                "\nandroidcalendarid=" + get_androidCalendarId() +
                "\nsyncid=" + get_syncId() +
                "\norigEvent=" + getFkOrigEvent() +
                "\norigEventID=" + getFkOrigEventID() +
                "\norigStarttime=" + getOrigStartTime() +
                "\nstarttime=" + getStartTime() +
                "\nstarttimezone=" + getStartTimeZone() +
                "\nendtime=" + getEndTime() +
                "\nendtimezone=" + getEndTimeZone() +
                "\nidentifier=" + getIdentifier() +
                "\nicaluid=" + getiCalUID() +
                "\nrecurrence=" + getRecurrence() +
                "\nselfLink=" + getSelfLink() +
                "\ntitle=" + getTitle() +
                "\nalldaystart=" + getAllDayStartTime() +
                "\nalldayend=" + getAllDayEndTime() +
                "\nallday=" + isAllday() +
                "\nneedsUpload=" + isNeedsUpload() +
                "\ndeleted=" + isDeleted() +
                "\nuploadError=" + isUploadError() +
                "\ntransparency=" + getTransparency().name() +
                "\ndescription=" + getComment() +
                "\nlocation=" + getLocation() +
                "\ndebugstring=" + get_debugstring() +
                "\neventColorIndex=" + getEventColorIndex()
        ;
    }

    /**
     * Both arguments are ignored; the plain toString text is returned.
     */
    public String toString(ConvertTranslations ctr, CalendarDataManager calendarData) {
        return this.toString();
    }

    /**
     * For all-day events, start and end are first shifted from the calendar's zone to the
     * operating system's default zone, and the date strings are then formatted from the shifted
     * times. The order matters, because the strings must reflect the converted values. For timed
     * events both strings are cleared.
     */
    public void setAllDayStartEndTime(CalendarDataManager calendarData) {
        if (this.isAllday()) {
            // do not use the original timezone, use the timezone of the OS
            String thisTimezone = java.util.TimeZone.getDefault().getID();
            TimeZone thisTimeZone = LabeledPart.parseTimeZone(thisTimezone);
            this.setStartTime(DateUtils.convertTimeZone(this.getStartTime(), calendarData.getTimeZone(), thisTimeZone));
            this.setEndTime(DateUtils.convertTimeZone(this.getEndTime(), calendarData.getTimeZone(), thisTimeZone));
            this.setAllDayStartTime(DateUtil.getRFC3339DateTime(this.getStartTime(), thisTimezone, true));
            this.setAllDayEndTime(DateUtil.getRFC3339DateTime(this.getEndTime(), thisTimezone, true));
        } else {
            this.setAllDayStartTime(null);
            this.setAllDayEndTime(null);
        }
    }

    public int describeContents() {
        return 0;
    }

    public static Event eventInitWithUserDataOfEvent(Event event,
                                                     ConvertTranslations translations,
                                                     CalendarDataManager calendarData) {

        // Shorthand that always includes attendees in the copy.
        return eventInitWithUserDataOfEvent(event, translations, calendarData, true);
    }

    public static Event eventInitWithUserDataOfEvent(Event event,
                                                     ConvertTranslations translations,
                                                     CalendarDataManager calendarData,
                                                     boolean includeAttendence) {
        // The new Event starts with the constructor defaults, so any field that is not copied
        // keeps them.
        Event ret = new Event();
        eventCopyDetailsIntoEvent(event, translations, calendarData, includeAttendence, ret);
        return ret;
    }

    public static void eventCopyDetailsIntoEvent(Event event,
                                                 ConvertTranslations translations,
                                                 CalendarDataManager calendarData,
                                                 boolean includeAttendence, Event ret) {
        // Only the guest flags and zone ids are copied at this level. Identifier, selfLink,
        // iCalUID, creator, exchange and conference fields are not copied, so the target stays
        // unlinked from the source's server record.
        ret.setSendNotifications(event.isSendNotifications());
        ret.setCanGuestsModify(event.isCanGuestsModify());
        ret.setCanGuestsInviteOthers(event.isCanGuestsInviteOthers());
        ret.setCanGuestsSeeGuests(event.isCanGuestsSeeGuests());

        ret.setStartTimeZone(event.getStartTimeZone());
        ret.setEndTimeZone(event.getEndTimeZone());

        eventCopyDetailsFromSimpleEvent(event, translations, calendarData, includeAttendence, ret);
    }


    /**
     * Copies the details of a simple event into the given event.
     */
    public static void eventCopyDetailsFromSimpleEvent(SimpleEvent event,
                                                       ConvertTranslations translations,
                                                       CalendarDataManager calendarData,
                                                       boolean includeAttendence, Event ret) {
        // Scalar fields come first. The recurrence must be set before the parse below, because
        // getParsedRecurrence is given ret, not event.
        ret.setStartTime(event.getStartTime());
        ret.setEndTime(event.getEndTime());
        ret.setAllday(event.isAllday());
        ret.setFkCalendar(event.getFkCalendar());
        ret.setTitle(event.getTitle());
        ret.setLocation(event.getLocation());
        ret.setFkOrigEvent(event.getFkOrigEvent());
        ret.setFkOrigEventID(event.getFkOrigEventID());
        ret.setOrigStartTime(event.getOrigStartTime());
        ret.setComment(event.getComment());
        ret.setVisibility(event.getVisibility());
        ret.setTransparency(event.getTransparency());
        ret.setWeblink(event.getWeblink());
        ret.setWebtype(event.getWebtype());
        ret.setRecurrence(event.getRecurrence());
        ret.setDeleted(event.isDeleted());

        ret.setEventColorIndex(event.getEventColorIndex());
        ret.set_eventColor(event.get_eventColor());

        try {
            // A parse failure is printed and leaves ret's parsed recurrence as it was.
            ret.set_parsedRecurrence(event.isRecurring() ? calendarData.getParsedRecurrence(ret) : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attendees with the ORGANIZER relation are skipped, and every other one is copied through
        // attendeeInitWithAttendee. A null list leaves ret's attendees untouched.
        if (includeAttendence) {
            List<Attendee> attendees = event.getAttendees(translations, calendarData);
            if (attendees != null) {
                ret._cachedAttendees = new ArrayList<Attendee>(attendees.size());
                for (Attendee a : attendees) {
                    if (a.getRelation() != Attendee.RelationType.ORGANIZER) {
                        ret._cachedAttendees.add(Attendee.attendeeInitWithAttendee(a));
                    }
                }
            }
        }

        ret.setUseGCReminders(event.isUseGCReminders());

        // Reminders are copied only when the source does not use default reminders; with defaults,
        // the flag set just above carries the choice.
        if (!event.isUseGCReminders()) {
            List<Reminder> reminders = event.getReminders(translations, calendarData);
            if (reminders != null) {
                ret._cachedReminders = new ArrayList<Reminder>(reminders.size());
                for (Reminder a : reminders) {
                    ret._cachedReminders.add(Reminder.reminderInitWithReminder(a));
                }
            }
        }

        // Attachments are copied through createNewCopy only when there is at least one; otherwise
        // ret keeps whatever list it had.
        List<Attachment> attachments = event.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            ret._cachedAttachments = new ArrayList<Attachment>(attachments.size());
            for (Attachment a : attachments) {
                ret.addAttachment(a.createNewCopy());
            }
        }

        // Flags are recomputed with the translations once all collections are in place.
        EventDisplayHelper.updateEventFlags(ret, translations, calendarData);

        // Runs last and replaces the comment set earlier with the source's comment including
        // embedded objects, which are parsed again for the copy.
        ret.setCommentAndParseEmbeddedObjects(event.getCommentWithEmbeddedObjects(), calendarData);
    }


    public String get_cusAppPkg() {
        return _cusAppPkg;
    }

    public void set_cusAppPkg(String _cusAppPkg) {
        this._cusAppPkg = _cusAppPkg;
    }

    public String get_cusAppUri() {
        return _cusAppUri;
    }

    public void set_cusAppUri(String _cusAppUri) {
        this._cusAppUri = _cusAppUri;
    }

    /**
     * Creates a recurrence exception, which is *NOT* yet stored in the database.
     *
     * @param event     Event of which the exception is created.
     * @param startDate Original start time of the occurrence.
     * @return Event
     */
    public static Event createRecurrenceException(Event event, Date startDate, CalendarDataManager calendarData,
                                                  ConvertTranslations translations) {
        // Starts from a full copy with attendees; the given start date records which occurrence is
        // being overridden.
        Event ret = Event.eventInitWithUserDataOfEvent(event, translations, calendarData);
        ret.setOrigStartTime(startDate);
        ret.setAllday(event.isAllday());
        // _origAllDay keeps the master's all-day flag as it was when the exception was made.
        ret.set_origAllDay(event.isAllday());
        // Reads the references from event, the source, since ret was built without them.
        ret.setOrigEventDataFromEvent(event);

        // Clearing recurrence and its parse makes the exception a single occurrence, and pk 0
        // makes it a new row when saved.
        ret.setRecurrence(null);
        ret.set_parsedRecurrence(null);

        ret.setPk(0);

        return ret;

    }

    public static Event createCopyOfEvent(Event event, ConvertTranslations translations,
                                          CalendarDataManager calendarManager) {
        Event ret = eventInitWithUserDataOfEvent(event, translations, calendarManager);

        // Every link to the source is removed (master reference, original start, server and
        // Android ids), so isNew returns true for the copy.
        ret.setFkOrigEvent(0);
        ret.setFkOrigEventID(null);
        ret.setOrigStartTime(null);
        ret.setIdentifier(null);
        ret.setSelfLink(null);
        ret.set_androidId(null);
        ret.set_androidCalendarId(null);

        try {
            if (ret.isRecurring()) {
                // The copy's recurrence is parsed again through parseRecurrence; a failure is
                // printed and the copy is still returned.
                ret.set_parsedRecurrence(calendarManager.parseRecurrence((SimpleEvent) ret));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return ret;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public boolean isCreatorSelf() {
        return creatorSelf;
    }

    public void setCreatorSelf(boolean creatorSelf) {
        this.creatorSelf = creatorSelf;
    }

    public boolean isCreatorSelfWithUser(String emailIdentifier) {

        if (creatorEmail == null || emailIdentifier == null) {
            return false;
        }

        if (emailIdentifier.endsWith("@gmail.com") || emailIdentifier.endsWith("@googlemail.com")) {
            emailIdentifier = emailIdentifier.substring(0, emailIdentifier.indexOf("@"));
        }
        if (emailIdentifier.contains("@")) {
            return creatorEmail.equalsIgnoreCase(emailIdentifier);
        } else {
            return creatorEmail.equalsIgnoreCase(emailIdentifier + "@gmail.com") ||
                    creatorEmail.equalsIgnoreCase(emailIdentifier + "@googlemail.com");
        }
    }

    /**
     * Held only in memory while a new event is being prepared; it is never persisted.
     */
    @Transient
    private TemplateFolder _templateFolderForNewEvent;

    public void set_templateFolderForNewEvent(TemplateFolder _templateFolderForNewEvent) {
        this._templateFolderForNewEvent = _templateFolderForNewEvent;
    }

    public TemplateFolder get_templateFolderForNewEvent() {
        return _templateFolderForNewEvent;
    }

    public String getOrigCalendarId() {
        return origCalendarId;
    }

    public void setOrigCalendarId(String origCalendarId) {
        this.origCalendarId = origCalendarId;
    }

    public Integer getExchangeMyResponseType() {
        return exchangeMyResponseType;
    }

    public void setExchangeMyResponseType(Integer exchangeMyResponseType) {
        this.exchangeMyResponseType = exchangeMyResponseType;
    }

    /**
     * Null or 0 gives Unknown; any other value picks values() by position, so 2 returns
     * values()[2]. A value past the last index throws ArrayIndexOutOfBoundsException.
     */
    public MeetingResponseType getExchangeMyResponseTypeAsEnum() {
        if (exchangeMyResponseType == null || exchangeMyResponseType == 0) {
            return MeetingResponseType.Unknown;
        } else {
            return MeetingResponseType.values()[exchangeMyResponseType];
        }
    }

    public Date getExchangeAppointmentReplyTime() {
        return exchangeAppointmentReplyTime;
    }

    public void setExchangeAppointmentReplyTime(Date exchangeAppointmentReplyTime) {
        this.exchangeAppointmentReplyTime = exchangeAppointmentReplyTime;
    }

    public Integer getExchangeResponseTypeToUpload() {
        return exchangeResponseTypeToUpload;
    }

    public void setExchangeResponseTypeToUpload(Integer exchangeResponseTypeToUpload) {
        this.exchangeResponseTypeToUpload = exchangeResponseTypeToUpload;
    }

    public boolean isExchangeIsResponseRequested() {
        return exchangeIsResponseRequested;
    }

    public void setExchangeIsResponseRequested(boolean exchangeIsResponseRequested) {
        this.exchangeIsResponseRequested = exchangeIsResponseRequested;
    }

    public boolean isFromMe() {
        return isFromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.isFromMe = fromMe;
    }

    public boolean isMeeting() {
        return isMeeting;
    }

    public void setMeeting(boolean isMeeting) {
        this.isMeeting = isMeeting;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public String getConferenceIconUri() {
        return conferenceIconUri;
    }

    public void setConferenceIconUri(String conferenceIconUri) {
        this.conferenceIconUri = conferenceIconUri;
    }

    public String getConferenceNotes() {
        return conferenceNotes;
    }

    public void setConferenceNotes(String conferenceNotes) {
        this.conferenceNotes = conferenceNotes;
    }

    public String getConferenceStatusCode() {
        return conferenceStatusCode;
    }

    public void setConferenceStatusCode(String conferenceStatusCode) {
        this.conferenceStatusCode = conferenceStatusCode;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceSignature() {
        return conferenceSignature;
    }

    public void setConferenceSignature(String conferenceSignature) {
        this.conferenceSignature = conferenceSignature;
    }

    public String getConferenceEntryPointsJson() {
        return conferenceEntryPointsJson;
    }

    public void setConferenceEntryPointsJson(String conferenceEntryPointsJson) {
        this.conferenceEntryPointsJson = conferenceEntryPointsJson;
    }
}
