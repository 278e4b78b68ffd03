/*
 * Converts a stored Event to and from a flat, serializable sync record. The secondary constructor
 * reads an Event, turning enum fields into ordinals and reminders into a JSON string.
 * copyIntoEvent writes the fields back and needs event.fkCalendar already set, because it uses
 * that calendar to resolve the original event of an exception. copyReminderIntoEvent asserts that
 * the event has a positive pk, so the event must be saved between the two calls.
 */
package com.prilelia.desktop.network.calengooserver.calendars.json

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.Database
import org.codehaus.jackson.map.ObjectMapper
import java.util.Date

/**
 * An event to be synced.
 */
class LocalSyncEvent(var identifier: String? = null,
          var title: String? = null,
          var location: String? = null,
          var comment: String? = null,
          var startTime: Date? = null,
          var endTime: Date? = null,

          var startTimeZone: String? = null,
          var endTimeZone: String? = null,

          var allday: Boolean = false,

          /**
           * The recurrence rule.
           */
          var recurrence: String? = null,

          var deleted: Boolean = false,

          /**
           * The original event's identifier, if this is a recurrence exception.
           */
          var fkOrigEventID: String? = null,

          var origStartTime: Date? = null,

          /**
           * The reminders as JSON, or null if there are no reminders.
           */
          var remindersJson: String? = null,

          var weblink: String? = null,

          var visibility: Int? = null,
          var transparency: Int? = null) {

  /**
   * Visibility and transparency are kept as enum ordinals, and a null enum stays null; reminders
   * are packed by remindersAsJson.
   */
  constructor(event: Event, translations: ConvertTranslations?, calendarData: CalendarDataManager):
      this(identifier = event.identifier,
          title = event.title,
          location = event.location,
          comment = event.comment,
          startTime = event.startTime,
          endTime = event.endTime,
          startTimeZone = event.startTimeZone,
          endTimeZone = event.endTimeZone,
          allday = event.isAllday,
          deleted = event.isDeleted,
          recurrence = event.recurrence,
          fkOrigEventID = event.fkOrigEventID,
          origStartTime = event.origStartTime,
          remindersJson = remindersAsJson(event, translations, calendarData),
          weblink = event.weblink,
          visibility =  event.visibility?.ordinal,
          transparency = event.transparency?.ordinal)

  /**
   * Overwrites every synced field but leaves pk and fkCalendar as they are, so an existing row
   * keeps its identity and calendar.
   */
  fun copyIntoEvent(event: Event) {
      event.identifier = identifier
      event.title = title
      event.startTime = startTime
      event.endTime = endTime
      event.startTimeZone = startTimeZone
      event.endTimeZone = endTimeZone
      event.location = location
      event.comment = comment
      event.isAllday = allday
      event.isDeleted = deleted
      event.recurrence = recurrence
      event.fkOrigEventID = fkOrigEventID
      event.origStartTime = origStartTime
      event.weblink = weblink
      // An ordinal indexes straight into values(), so 0 maps back to the first constant; this
      // matches the ordinal taken in the constructor.
      event.visibility = visibility?.let { SimpleEvent.VisibilityType.values()[it] }
      event.transparency = transparency?.let { SimpleEvent.TransparencyType.values()[it] }

      // The original's string identifier is resolved to its local pk, but only within the same
      // calendar. If no row matches, fkOrigEvent keeps its previous value; for a non-exception it
      // is reset to 0.
      if (fkOrigEventID != null) {
          val origEvent = Database.getInstance().selectFirst(Event::class.java, "identifier=? AND fkCalendar=?",
              listOf(fkOrigEventID.toString(), event.fkCalendar.toString()))
          if (origEvent != null) {
              event.fkOrigEvent = origEvent.pk
          }
      } else {
          event.fkOrigEvent = 0
      }
  }

    /**
     * Replaces rather than merges: all reminders of the event are deleted first, so a null
     * remindersJson leaves the event with none.
     */
    fun copyReminderIntoEvent(event: Event) {
        assert(event.pk > 0)
      Database.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk));
      val json = remindersJson
      if (json != null) {
        val objectMapper = ObjectMapper()
        val localSyncReminders = objectMapper.readValue(json, LocalSyncReminders::class.java)
        for (localSyncReminder in localSyncReminders.reminders) {
          val reminder = Reminder()
          reminder.fkEvent = event.pk
          reminder.minutes = localSyncReminder.minutes
          // type is a ReminderMethod ordinal, as written by LocalSyncReminder(reminder).
          reminder.method = BaseReminder.ReminderMethod.values()[localSyncReminder.type]
          Database.getInstance().save(reminder)
        }
      }
    }


  /**
   * True for any non-null rule, even an empty string.
   */
  val isRecurring: Boolean
      get() = recurrence != null

  /**
   * True whenever an original identifier is set, whether or not that event exists locally.
   */
  val isRecurrenceException: Boolean
    get() = fkOrigEventID != null


  companion object {
    private fun remindersAsJson(event: Event, translations: ConvertTranslations?,
                        calendarEventStore: CalendarDataManager): String? {
      // The cast requires the passed CalendarDataManager to be a CalendarEventStore at runtime,
      // otherwise it throws ClassCastException.
      val listReminders = event.getReminders(translations, calendarEventStore as CalendarEventStore)
      // No reminders are encoded as null rather than an empty JSON list, which matches the null
      // check in copyReminderIntoEvent.
      if (listReminders.size == 0) {
        return null
      } else {
        val objectMapper = ObjectMapper()
        val localSyncReminders = LocalSyncReminders(
            listReminders.map<Reminder, LocalSyncReminder> { LocalSyncReminder(it) })
        return objectMapper.writeValueAsString(localSyncReminders)
      }
    }
  }
}
