/*
 * Applies calendar list differences for an Exchange account, storing calendars through the
 * account's calendar data. The shared calendars list collects every newly added calendar and each
 * updated one whose sync token changed, and ids is a one-element counter for assigning colours.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.foundation.Utils
import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Calendar
import org.apache.commons.lang.StringUtils

class ExchangeCalendarSync(
    private val ids: IntArray,
    private val account: ExchangeGraphSyncer,
    private val calendars: ArrayList<Calendar>
) : ListSyncCallback<Calendar, Calendar> {

    /**
     * Overwrites name, idurl, account and access level and forces the EWS type; an existing
     * timezone is kept, so only a null one gets the account's timezone id.
     */
    private fun copyCalendarSettings(received: Calendar, calendar: Calendar) {
        calendar.name = received.name
        calendar.idurl = received.idurl
        calendar.fkAccount = account.account.pk
        calendar.calendarType = Calendar.CalendarType.EXCHANGEEWS
        calendar.accesslevel = received.accesslevel
        if (calendar.timezone == null) {
            calendar.timezone = account.calendarData.timeZone.id
        }
    }

    override fun onAdded(received: Calendar) {
        val calendar = Calendar()
        copyCalendarSettings(received, calendar)
        calendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
        // Uses the current counter and then bumps it: with ids[0] = 3, this calendar gets colour
        // index 3 and the next one gets 4.
        Utils.assignCalendarColor(calendar, ids[0]++)
        account.calendarData.addCalendar(calendar)
        calendars.add(calendar)
    }

    override fun onUpdated(received: Calendar, inDb: Calendar) {
        // Calendars with a changed sync token are collected in the result list.
        if (!StringUtils.equals(received.syncToken, inDb.syncToken)) {
            calendars.add(inDb)
        }
        copyCalendarSettings(received, inDb)
        account.calendarData.updateCalendar(inDb)
    }

    override fun onRemoved(inDb: Calendar) {
        // Removed calendars are deleted but not added to calendars.
        account.calendarData.deleteCalendar(inDb)
    }

    override fun matches(received: Calendar, inDb: Calendar): Boolean {
        return StringUtils.equals(received.idurl, inDb.idurl);
    }
}
