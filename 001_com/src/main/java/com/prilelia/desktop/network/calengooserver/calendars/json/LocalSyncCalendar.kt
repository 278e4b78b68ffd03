package com.prilelia.desktop.network.calengooserver.calendars.json

import com.prilelia.desktop.model.db.Calendar

/**
 * A calendar to be synced.
 */
class LocalSyncCalendar(var idurl: String? = null,

          /*
          This is the name of the calendar.
           */
          var name: String? = null,
          var colorR: Int = 0,
          var colorG: Int = 0,
          var colorB: Int = 0) {

  /**
   * Copies only the fields the sync carries: the ID URL, the name and the three colour channels.
   */
  constructor(calendar: Calendar): this(calendar.idurl, calendar.name, calendar.colorR, calendar.colorG, calendar.colorB)
}
