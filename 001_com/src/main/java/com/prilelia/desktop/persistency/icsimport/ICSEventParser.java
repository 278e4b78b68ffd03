/*
 * Turns parsed iCalendar VEVENT property maps into Event rows of one target calendar, saving each
 * through an optional EventSaver and the CalendarDataManager. addEvent handles each event as it is
 * delivered: regular events are built and saved at once, those with an RRULE are remembered by
 * UID, and EXDATE entries become deleted exceptions. Events carrying RECURRENCE-ID are only
 * queued, since their master may come later in the file. onParsed then creates them against the
 * remembered master, or as standalone events when none exists. The recurrence parser, the master
 * map and the pending map are the state shared between these two phases.
 */
package com.prilelia.desktop.persistency.icsimport;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.exchange.MultiValueMap;
import com.prilelia.desktop.foundation.LabeledPart;
import com.prilelia.desktop.foundation.TimeZoneCache;
import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent.TransparencyType;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.IcalRecurrenceParser;
import com.prilelia.desktop.persistency.LineContent;
import com.prilelia.desktop.persistency.ReminderRegistry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

import unnamed.PrileLiaHelper;

public class ICSEventParser extends IcsFileParser {
   /**
    * Target calendar: its pk becomes each event's fkCalendar, and its time zone is used to read
    * EXDATE and RECURRENCE-ID values.
    */
   private Calendar calendar;
   /**
    * Supplies the time zone for DTSTART, DTEND and DURATION parsing and performs the
    * saveEventChanges call for every event.
    */
   private CalendarDataManager importSettings;
   private ConvertTranslations translations;
   /**
    * Copied onto every created event and exception, and passed to saveEventChanges.
    */
   private boolean needsUpload;
   /**
    * When set, every reminder in ReminderRegistry is copied onto each regular event after the
    * file's own reminders. Exceptions created in onParsed do not get them.
    */
   private boolean addDefaultReminders;
   /**
    * Replaced with a new instance for each regular event; onParsed reuses the last one, or creates
    * one if no regular event was handled.
    */
   private IcalRecurrenceParser recurrenceParser;
   /**
    * Returned by valueOrBlank for an absent property, built from ":".
    */
   private LineContent blankValue = new LineContent(":");
   /**
    * Returned by valueOrMissing for an absent property, built from two null strings.
    */
   private LineContent blankContent = new LineContent((String)null, (String)null);
   /**
    * Read when each regular event is saved, and captured into each PendingRecurrence when it is
    * queued. A value assigned later does not reach entries already queued.
    */
   public EventSaver eventSaver;

   public ICSEventParser(String string, Calendar calendar, CalendarDataManager importSettings, ConvertTranslations translations, boolean needsUpload, boolean addDefaultReminders) {
      super(string);
      this.calendar = calendar;
      this.importSettings = importSettings;
      this.translations = translations;
      this.needsUpload = needsUpload;
      this.addDefaultReminders = addDefaultReminders;
   }

   /**
    * Pending RECURRENCE-ID events grouped by UID, filled during parsing and drained only in
    * onParsed.
    */
   private MultiValueMap<String, PendingRecurrence> recurrenceExceptions = new MultiValueMap();
   /**
    * Master events by UID, holding only those with an RRULE; a later master with the same UID
    * replaces the earlier entry.
    */
   private Map<String, Event> masterEvents = new HashMap();

   /**
    * Handles one VEVENT whose attendees and reminders arrive already parsed. The RECURRENCE-ID
    * case only queues the entry and saves nothing.
    */
   @Override
   protected final void addEvent(MultiValueMap<String, LineContent> properties, List<? extends Reminder> reminders, List<? extends Attendee> attendees) {
      if (properties.containsKey("RECURRENCE-ID")) {
         // recurrence exceptions are written after parsing, once their master events exist
         this.recurrenceExceptions.add(((LineContent)properties.getFirst("UID")).value, new PendingRecurrence(this, properties, this.eventSaver));
      } else {
         try {
            Event event;
            (event = new Event()).set_cachedAttachments(Collections.emptyList());
            if (properties.getFirst("SUMMARY") != null) {
               event.setTitle(((LineContent)properties.getFirst("SUMMARY")).value);
            }

            this.recurrenceParser = new IcalRecurrenceParser();
            ParsedRecurrence recurrence;
            // DTSTART, then DTEND and DURATION when present, all feed the same ParsedRecurrence.
            // It then yields the start, the end and whether the start has a time.
            this.recurrenceParser.parseLine(this.importSettings, recurrence = new ParsedRecurrence(), false, (LineContent)properties.getFirst("DTSTART"), this.importSettings.getTimeZone());
            LineContent content;
            if ((content = (LineContent)properties.getFirst("DTEND")) != null) {
               this.recurrenceParser.parseLine(this.importSettings, recurrence, false, content, this.importSettings.getTimeZone());
            }

            if ((content = (LineContent)properties.getFirst("DURATION")) != null) {
               this.recurrenceParser.parseLine(this.importSettings, recurrence, false, content, this.importSettings.getTimeZone());
            }

            event.setStartTime(recurrence.getStartDateTime());
            event.setEndTime(recurrence.getEndDateTime());
            // When no end could be derived, the event ends at its start.
            if (event.getEndTime() == null) {
               event.setEndTime(event.getStartTime());
            }

            // A date-only DTSTART makes an all-day event.
            event.setAllday(!recurrence.isStartHasTime());
            String rrule;
            // valueOrMissing gives the null-built content for a missing RRULE, so only events
            // whose RRULE value is non-null get recurrence text.
            if ((rrule = valueOrMissing((LineContent)properties.getFirst("RRULE")).value) != null) {
               SimpleDateFormat format;
               String dtEndLine;
               // The stored recurrence always gets a DTEND line: the file's own when present,
               // otherwise one built from the end time. That built line is date-only in yyyyMMdd
               // for all-day events and UTC with a Z suffix for timed ones.
               if (((LineContent)properties.getFirst("DTEND")) != null) {
                  dtEndLine = ((LineContent)properties.getFirst("DTEND")).serialize() + "\n";
               } else if (event.isAllday()) {
                  format = new SimpleDateFormat("yyyyMMdd");
                  dtEndLine = "DTEND:" + format.format(event.getEndTime()) + "\n";
               } else {
                  (format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")).setTimeZone(TimeZoneCache.getTimeZone("gmt"));
                  dtEndLine = "DTEND:" + format.format(event.getEndTime()) + "\n";
               }

               // The recurrence text joins the serialized DTSTART, the DTEND line and the
               // serialized RRULE with newlines.
               event.setRecurrence(((LineContent)properties.getFirst("DTSTART")).serialize() + "\n" + dtEndLine + ((LineContent)properties.getFirst("RRULE")).serialize());
            }

            event.setiCalUID(valueOrMissing((LineContent)properties.getFirst("UID")).value);
            // Only an exact TRANSP value of TRANSPARENT makes the event transparent; any other
            // value, or none, is opaque.
            event.setTransparency("TRANSPARENT".equals(valueOrBlank((LineContent)properties.getFirst("TRANSP")).value) ? TransparencyType.TRANSPARENT : TransparencyType.OPAQUE);
            event.setLocation(valueOrMissing((LineContent)properties.getFirst("LOCATION")).value);
            event.setComment(valueOrMissing((LineContent)properties.getFirst("DESCRIPTION")).value);
            // That extension property's value becomes the weblink, typed as image/gif when
            // non-blank.
            event.setWeblink(valueOrMissing((LineContent)properties.getFirst("X-GOOGLE-CALENDAR-CONTENT-ICON")).value);
            if (!StringUtils.isBlank(event.getWeblink())) {
               event.setWebtype("image/gif");
            }

            appendAttachments(properties, event);
            event.setFkCalendar(this.calendar.getPk());
            event.setNeedsUpload(this.needsUpload);
            Iterator iterator = attendees.iterator();

            while(iterator.hasNext()) {
               Attendee attendee = (Attendee)iterator.next();
               event.addAttendee(attendee, this.translations, this.importSettings);
            }

            iterator = reminders.iterator();

            while(iterator.hasNext()) {
               Reminder reminder = (Reminder)iterator.next();
               event.addReminder(reminder, this.translations, this.importSettings);
            }

            if (this.addDefaultReminders) {
               iterator = ReminderRegistry.getInstance().reminders.iterator();

               while(iterator.hasNext()) {
                  Reminder defaultReminder = (Reminder)iterator.next();
                  event.addReminder(Reminder.reminderInitWithReminder(defaultReminder), this.translations, this.importSettings);
               }
            }

            // The event goes through the saver callback and saveEventChanges; needsUpload is then
            // set again and the row is written with Database.save.
            this.saveEventWithCallbacks(event, this.eventSaver);
            event.setNeedsUpload(this.needsUpload);
            Database.getInstance().save(event);
            // Only events carrying RRULE are kept as masters for later RECURRENCE-ID entries.
            if (properties.containsKey("RRULE")) {
               this.masterEvents.put(((LineContent)properties.getFirst("UID")).value, event);
            }

            List exDates;
            // Each EXDATE value, parsed in the calendar's zone, yields an exception of this event
            // at that time, marked deleted and saved like the event.
            if ((exDates = (List)properties.getList("EXDATE")) != null && exDates.size() > 0) {
               TimeZone zone = LabeledPart.parseTimeZone(this.calendar.getTimezone());
               Iterator exDateIterator = exDates.iterator();

               while(exDateIterator.hasNext()) {
                  LineContent exDate = (LineContent)exDateIterator.next();
                  Event exception;
                  (exception = Event.createRecurrenceException(event, this.recurrenceParser.parseDateValue(exDate, zone), this.importSettings, this.translations)).setDeleted(true);
                  exception.setNeedsUpload(this.needsUpload);
                  this.saveEventWithCallbacks(exception, this.eventSaver);
               }
            }
         } catch (NullPointerException e) {
            e.printStackTrace();
         } catch (ParseException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * The callback, when present, receives the event before the data manager saves it.
    */
   private void saveEventWithCallbacks(Event event, EventSaver saver) {
      if (saver != null) {
         saver.saveEvent(event);
      }

      this.importSettings.saveEventChanges(event, false, false, this.needsUpload);
   }

   /**
    * Lets callers read value without a null check; an absent property yields blankContent.
    */
   private LineContent valueOrMissing(LineContent content) {
      return content == null ? this.blankContent : content;
   }

   private LineContent valueOrBlank(LineContent content) {
      return content == null ? this.blankValue : content;
   }

   /**
    * Creates every queued recurrence exception, UID by UID, once all masters seen during parsing
    * are in masterEvents.
    */
   @Override
   protected void onParsed() {
      PrileLiaHelper.logInfo("PrileLia", "Parse finished, writing recurrence exceptions.");
      // RECURRENCE-ID values are read in the calendar's zone, taken here through
      // getTimezoneNotNull.
      TimeZone zone = LabeledPart.parseTimeZone(this.calendar.getTimezoneNotNull());
      if (this.recurrenceParser == null) {
         this.recurrenceParser = new IcalRecurrenceParser();
      }

      Iterator uidIterator = this.recurrenceExceptions.keys().iterator();

      while(uidIterator.hasNext()) {
         String uid = (String)uidIterator.next();
         Iterator pendingIterator = this.recurrenceExceptions.getList(uid).iterator();
         PrileLiaHelper.logInfo("PrileLia", "UID: " + uid);

         while(pendingIterator.hasNext()) {
            PendingRecurrence pending = (PendingRecurrence)pendingIterator.next();
            MultiValueMap properties = pending.properties;
            // Looked up for each pending entry, so all entries sharing a UID get the same master,
            // or none.
            Event originalEvent = (Event)this.masterEvents.get(uid);
            PrileLiaHelper.logInfo("PrileLia", "origEvent: " + (originalEvent != null ? originalEvent.getPk() : "none"));

            try {
               Event exception;
               // With a master, the exception is derived from it at the RECURRENCE-ID time and
               // later takes its identifier. Without one, it becomes an ordinary event in the
               // target calendar.
               if (originalEvent != null) {
                  exception = Event.createRecurrenceException(originalEvent, this.recurrenceParser.parseDateValue((LineContent)properties.getFirst("RECURRENCE-ID"), zone), this.importSettings, this.translations);
               } else {
                  (exception = new Event()).setFkCalendar(this.calendar.pk);
               }

               exception.setTitle(this.valueOrBlank((LineContent)properties.getFirst("SUMMARY")).value);
               ParsedRecurrence recurrence = new ParsedRecurrence();
               this.recurrenceParser.parseLine(this.importSettings, recurrence, false, (LineContent)properties.getFirst("DTSTART"), this.importSettings.getTimeZone());
               // Here DTEND is passed to parseLine whether present or not, and DURATION is not
               // read.
               this.recurrenceParser.parseLine(this.importSettings, recurrence, false, (LineContent)properties.getFirst("DTEND"), this.importSettings.getTimeZone());
               exception.setStartTime(recurrence.getStartDateTime());
               exception.setEndTime(recurrence.getEndDateTime());
               exception.setAllday(!recurrence.isStartHasTime());
               if (originalEvent != null) {
                  exception.setIdentifier(originalEvent.getIdentifier());
               }

               exception.setiCalUID(this.valueOrMissing((LineContent)properties.getFirst("UID")).value);
               exception.setTransparency("TRANSPARENT".equals(this.valueOrBlank((LineContent)properties.getFirst("TRANSP")).value) ? TransparencyType.TRANSPARENT : TransparencyType.OPAQUE);
               exception.setLocation(this.valueOrMissing((LineContent)properties.getFirst("LOCATION")).value);
               exception.setComment(this.valueOrMissing((LineContent)properties.getFirst("DESCRIPTION")).value);
               // STATUS:CANCELLED marks the exception deleted; any other status, or none, leaves
               // it as a changed occurrence.
               exception.setDeleted(StringUtils.equals(properties.getFirst("STATUS") != null ? ((LineContent)properties.getFirst("STATUS")).value : "", "CANCELLED"));
               appendAttachments(properties, exception);
               exception.setNeedsUpload(this.needsUpload);
               // Uses the saver captured when the entry was queued, not the current eventSaver
               // field.
               this.saveEventWithCallbacks(exception, pending.saver);
               PrileLiaHelper.logInfo("PrileLia", "Recurrence exception saved.");
            } catch (ParseException e) {
               e.printStackTrace();
            }
         }
      }

      PrileLiaHelper.logInfo("PrileLia", "Parse finished, clearing caches.");
      PrileLiaHelper.logInfo("PrileLia", "Parse finished.");
   }

   /**
    * Only ATTACH values with ENCODING set to QUOTED-PRINTABLE are used. Each is decoded and
    * appended to the comment after a newline, so a null comment plus decoded text "abc" gives
    * "\nabc". Other attachments are ignored.
    */
   private static void appendAttachments(MultiValueMap<String, LineContent> properties, Event event) {
      if (properties.getList("ATTACH") != null) {
         Iterator iterator = properties.getList("ATTACH").iterator();

         while(iterator.hasNext()) {
            LineContent attachment;
            if (StringUtils.equals((attachment = (LineContent)iterator.next()).properties.get("ENCODING"), "QUOTED-PRINTABLE")) {
               event.setComment(StringUtils.defaultString(event.getComment()) + "\n" + ICSParser.decodeQuotedPrintable(attachment.value));
            }
         }
      }

   }
}
