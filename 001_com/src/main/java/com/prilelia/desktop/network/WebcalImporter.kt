/*
 * Subscribes to, refreshes and removes calendars backed by remote ICS feeds, and runs one-off ICS
 * imports. importWebcal registers a new account and a read-only local calendar, then downloads the
 * feed. syncWebcalAccount downloads the feed again for each calendar of a visible account whose
 * interval matches. Both paths go through importIcsContent, which clears the calendar's events
 * before parsing, so a refresh replaces the events instead of adding to them. IOExceptions are
 * printed and swallowed, so a subscription can exist with no events.
 */
package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.icsimport.StringIcsImport
import org.apache.commons.lang.StringUtils
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle
import unnamed.PrileLiaHelper

object WebcalImporter {

    fun importWebcal(url: String, username: String?, password: String?, weburl: String, subscribeICSSyncInterval: Calendar.SubscribeICSSyncInterval, calendarData: CalendarDataManager, account: Account, calendar: Calendar, resourceBundle: ResourceBundle) {
        account.accountType = Account.AccountType.WEBCAL_CALENDAR
        account.name = weburl
        account.isVisible = true
        account.username = username
        account.setPassword(UiUtils<Any>(), password)

        AccountManager.getInstance(resourceBundle).addAccount(account)
        // fkAccount is copied from account.pk only after addAccount has run, so the calendar
        // points at whatever key registration left on the account.
        calendar.fkAccount = account.pk
        calendar.idurl = url
        // Every subscription starts read-only, named Webcal, with the fixed colour (100, 100,
        // 255).
        calendar.accesslevel = Calendar.Accesslevel.READ
        calendar.timezone = calendarData.timeZone.id
        calendar.name = "Webcal"
        calendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
        calendar.calendarType = Calendar.CalendarType.LOCAL
        calendar.colorR = 100
        calendar.colorG = 100
        calendar.colorB = 255
        calendar.subscribeICSSyncInterval = subscribeICSSyncInterval
        // The calendar is stored and the lists are reloaded before the download, so the
        // subscription survives even if fetching fails below.
        calendarData.addCalendar(calendar)
        calendarData.reloadAccounts()
        calendarData.reloadCalendarList(false)
        try {
            val t = ConvertTranslations()
            // The first download passes only the URL; the stored username and password are used
            // later, by syncWebcalAccount.
            val htmlcontent = HttpHelper.fetchUrl(url)
            importIcsContent(t, calendarData, calendar, htmlcontent)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }



    /** Imports the events of the ICS file at the given URL once into the default calendar. */
    fun importFromUrl(calendarData: CalendarDataManager, url: String) {
        try {
            val htmlcontent = HttpHelper.fetchUrl(url)
            // Unlike importIcsContent, this clears nothing first and takes no lock.
            StringIcsImport(htmlcontent, calendarData.defaultEditCalendar, calendarData, ConvertTranslations(), false).parse(null)
            calendarData.refresh()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun syncWebcalAccount(context: ConvertTranslations, calendarData: CalendarDataManager, account: Account, subscribeICSSyncInterval: Calendar.SubscribeICSSyncInterval) {
        // Calendars of hidden accounts are never refreshed.
        if (account.isVisible) {
            calendarData.getCalendarsOfAccount(account).forEach { calendar ->
                if (calendar.subscribeICSSyncInterval == subscribeICSSyncInterval) {
                    try {
                        // When fetchPage returns null or an empty body, nothing is imported, so
                        // the calendar's existing events are kept.
                        HtmlFormParser.fetchPage(URL(calendar.idurl), account.username, account.getPassword(UiUtils<Any>()))?.let { httpResult ->
                            if (!StringUtils.isEmpty(httpResult.htmlcontent)) {
                                // The isEmpty check above has already ruled out null here.
                                val htmlcontent = httpResult.htmlcontent!!
                                importIcsContent(context, calendarData, calendar, htmlcontent)
                            }
                        }
                    } catch (e: IOException) {
                        // A failure affects only this calendar; the loop goes on to the next one.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Locks on the WebcalImporter object, so concurrent imports cannot interleave one calendar's
     * clearing with another's parsing.
     */
    @Synchronized
    private fun importIcsContent(context: ConvertTranslations, calendarData: CalendarDataManager, calendar: Calendar, htmlcontent: String) {
        calendarData.clearCalendarEvents(calendar)
        PrileLiaHelper.logInfo("PlannerApp", "Parsing ics string")
        StringIcsImport(htmlcontent, calendar, calendarData, context, false).parse(null)
        calendarData.refresh()
    }

    @JvmStatic
    fun deleteLocalCalendars(calendarData: CalendarDataManager, url: String) {
        // Only LOCAL calendars whose idurl equals the given URL exactly are removed.
        val calendarsToDelete = calendarData.calendars.filter {
            (it.calendarType == Calendar.CalendarType.LOCAL) && (it.idurl == url)
        }
        for (calendar in calendarsToDelete) {
            calendarData.deleteCalendar(calendar)
        }
        // One lookup is made per deleted calendar, so an account that owned two matching calendars
        // appears twice and is checked twice.
        val account = calendarsToDelete.map { calendarData.getAccountByPk(it.fkAccount) }
        account.forEach { a ->
            // No calendars left?
            if (calendarData.getCalendarsOfAccount(a).isEmpty()) {
                // Only accounts that have no calendars left are synced.
                calendarData.syncAccount(a)
            }
        }
    }
}
