package com.prilelia.desktop.network.calengooserver.calendars.json

/**
 * The result of a local calendar sync, holding the calendars.
 */
class CalendarsSyncResult(val calendars: List<LocalSyncCalendar> = ArrayList())
