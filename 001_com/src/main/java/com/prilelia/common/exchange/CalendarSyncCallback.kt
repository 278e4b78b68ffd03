/*
 * Applies the comparison of calendars listed by Exchange with stored calendars, pairing them by
 * idurl: new ones are created and stored, matched ones are overwritten and saved, missing ones are
 * deleted. The color counter and changedCalendars list belong to the caller. changedCalendars
 * collects every new calendar and every updated calendar whose sync token differs.
 */
package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Calendar
import org.apache.commons.lang.StringUtils
import com.prilelia.desktop.foundation.Utils

class CalendarSyncCallback(private val colorCounter: IntArray, private val syncManager: ExchangeCalendarSyncManager, private val changedCalendars: ArrayList<Calendar>): ListSyncCallback<Calendar, Calendar> {
    override fun onAdded(received: Calendar) {
        val newCalendar = Calendar()
        copyCalendarFields(received, newCalendar)
        newCalendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
        // Post-increment uses the current counter value and advances the caller's counter. For
        // example, a value of 3 colors this calendar with 3 and leaves 4 for the next one.
        Utils.assignCalendarColor(newCalendar, colorCounter[0]++)
        syncManager.calendarData.addCalendar(newCalendar)
        changedCalendars.add(newCalendar)
    }

    private fun copyCalendarFields(received: Calendar, inDb: Calendar) {
        inDb.name = received.name
        inDb.idurl = received.idurl
        inDb.fkAccount = syncManager.account.pk
        inDb.calendarType = Calendar.CalendarType.EXCHANGEEWS
        inDb.accesslevel = received.accesslevel
        // An existing timezone is kept, and only an unset one receives the calendar data's
        // timezone id.
        if (inDb.timezone == null) {
            inDb.timezone = syncManager.calendarData.timeZone.id
        }
    }

    override fun onUpdated(received: Calendar, inDb: Calendar) {
        // StringUtils.equals treats two null tokens as equal, so such a calendar is not marked
        // changed.
        if (StringUtils.equals(received.syncToken, inDb.syncToken)) {
            // If the sync token is the same, the calendar has not changed.
        } else {
            changedCalendars.add(inDb)
        }

        // Fields are copied and saved even when the token is unchanged. The sync token itself is
        // not copied here.
        copyCalendarFields(received, inDb)
        syncManager.calendarData.updateCalendar(inDb)
    }

    override fun onRemoved(inDb: Calendar) {
        syncManager.calendarData.deleteCalendar(inDb)
    }

    override fun matches(received: Calendar, inDb: Calendar): Boolean {
        return StringUtils.equals(received.idurl, inDb.idurl)
    }
}
