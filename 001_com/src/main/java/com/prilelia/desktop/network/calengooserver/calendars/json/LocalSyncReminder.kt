package com.prilelia.desktop.network.calengooserver.calendars.json

import com.prilelia.desktop.model.db.Reminder

/**
 * A reminder to be synced.
 */
class LocalSyncReminder(var minutes: Int = 0,

                                /**
                                 * The type, as the ordinal of [com.prilelia.desktop.model.db.BaseReminder.ReminderMethod].
                                 */
                                var type: Int = 0) {

  /**
   * The method is stored as its ordinal, so reordering ReminderMethod changes the meaning of
   * reminders already synced.
   */
  constructor(reminder: Reminder): this(reminder.inMinutes, reminder.method.ordinal)
}
