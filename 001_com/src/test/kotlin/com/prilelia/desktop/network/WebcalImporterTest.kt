package com.prilelia.desktop.network

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.ResourceBundle

/**
 * A WebCal subscription as the main window makes it (CalendarActionsImpl.subscribeIcs) and its later sync
 * (SyncController: WebcalImporter.syncWebcalAccount), against an .ics file served on loopback.
 */
class WebcalImporterTest {

    /**
     * Port 0 lets the system pick a free port, read back through server.address; binding to
     * loopback keeps the feed off other interfaces.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Written by the test thread and read by the server's handler thread on each request, so the
     * next fetch sees the feed last set.
     */
    @Volatile private var ics = ""

    @AfterEach
    fun tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0)
        Database.getInstance().close()
    }

    @Test
    fun subscribingImportsTheFeedsEventsAndASyncReplacesThem() {
        TestFx.start()
        // The handler reads ics at each request, so setting ics before the sync is what changes
        // the feed.
        server.createContext("/feed.ics") { exchange ->
            val body = ics.toByteArray()
            // A length of 0 would make HttpServer send a chunked body; an empty feed would be sent
            // that way.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The same address becomes the calendar's idurl, which is how the subscribed calendar is
        // found below.
        val url = "http://127.0.0.1:${server.address.port}/feed.ics"
        val db = TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = CalendarDataManager.getInstance(bundle, null)
        data.reloadAccounts()
        data.reloadCalendarList(false)
        // as Controller.createContactSyncManager does at the start (the import's cleanup goes through it)
        if (ContactManager.getInstance() == null) ContactManager.setInstance(ContactManager(LayoutContext(bundle, data, null)))

        // iCalendar lines end in CRLF; each vevent already ends in one, so they are simply
        // concatenated.
        ics = vcalendar(vevent("one@test", "Dentist", "DTSTART:20260105T090000Z", "DTEND:20260105T100000Z") +
                vevent("two@test", "Team meeting", "DTSTART:20260106T140000Z", "DTEND:20260106T150000Z", "RRULE:FREQ=WEEKLY;COUNT=4"))
        WebcalImporter.importWebcal(url, null, null, url, Calendar.SubscribeICSSyncInterval.MIDNIGHT, data, Account(), Calendar(), bundle)

        val calendar = db.selectFirst(Calendar::class.java, "idurl=?", listOf(url))!!
        val account = db.findByPk(calendar.fkAccount, Account::class.java)!!
        assertEquals(Account.AccountType.WEBCAL_CALENDAR, account.accountType)
        // Sorted by title so "Dentist" comes first. Its times are epoch milliseconds:
        // 2026-01-05T09:00Z is 1_767_603_600_000, and one hour later is 1_767_607_200_000.
        val events = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).sortedBy { it.title }
        // a recurring event keeps its times in its recurrence (CalendarEventStore.saveEventWithOptions)
        assertEquals(listOf("Dentist" to listOf(1_767_603_600_000L, 1_767_607_200_000L),
                "Team meeting" to listOf("DTSTART:20260106T140000Z", "DTEND:20260106T150000Z", "RRULE:FREQ=WEEKLY;COUNT=4")),
            events.map { it.title to (if (it.recurrence == null) listOf(it.startTime.time, it.endTime.time) else it.recurrence.lines()) })

        // The feed changes; the next sync of its interval replaces the calendar's events by the new ones.
        ics = vcalendar(vevent("three@test", "Moved dentist", "DTSTART:20260107T090000Z", "DTEND:20260107T093000Z"))
        // Uses the interval the subscription was made with.
        WebcalImporter.syncWebcalAccount(ConvertTranslations(), data, account, Calendar.SubscribeICSSyncInterval.MIDNIGHT)
        // Only the new feed's event is left; both earlier events are gone, including the recurring
        // one.
        assertEquals(listOf("Moved dentist"), db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title })
    }

    /**
     * The events string must end in CRLF, because END:VCALENDAR follows it directly.
     */
    private fun vcalendar(events: String) = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n${events}END:VCALENDAR\r\n"

    private fun vevent(uid: String, summary: String, vararg lines: String) =
        "BEGIN:VEVENT\r\nUID:$uid\r\nSUMMARY:$summary\r\n" + lines.joinToString("") { "$it\r\n" } + "END:VEVENT\r\n"
}
