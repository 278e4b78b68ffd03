package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FormControlExtensions
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.ResourceBundle

/**
 * A CalDAV account synced as SyncController does it (CalDavSyncer.fetchCalendars, then uploadChangedEvents for
 * the upload-only sync), against a minimal CalDAV server on loopback that wants Basic authentication.
 */
class CalDavSyncerTest {

    /**
     * Port 0 gives a free loopback port; tearDown stops the server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Synchronized because the handler adds from the server's thread while the test reads.
     */
    private val puts = Collections.synchronizedList(ArrayList<Pair<String, String>>())

    @AfterEach
    fun tearDown() {
        server.stop(0)
        Database.getInstance().close()
    }

    @Test
    fun findsTheCalendarDownloadsItsEventAndUploadsALocalOne() {
        TestFx.start()
        server.createContext("/dav/") { exchange ->
            val auth = "Basic " + Base64.getEncoder().encodeToString("anna:secret".toByteArray())
            val path = exchange.requestURI.path
            val (status, body) = when {
                // Any request without these exact credentials gets a 401 with a Basic challenge,
                // so each request the sync makes must carry them.
                exchange.requestHeaders.getFirst("Authorization") != auth -> {
                    exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"test\"")
                    401 to ""
                }
                // The home lists itself as a plain collection plus one child with c:calendar; only
                // that child may become a calendar.
                exchange.requestMethod == "PROPFIND" && path == "/dav/" -> 207 to multistatus(
                    response("/dav/", "<d:resourcetype><d:collection/></d:resourcetype><d:displayname>Home</d:displayname>") +
                    response("/dav/work/", "<d:resourcetype><d:collection/><c:calendar/></d:resourcetype><d:displayname>Work</d:displayname>" +
                        "<D:calendar-color>#FF8000FF</D:calendar-color><d:sync-token>t1</d:sync-token>" +
                        "<c:supported-calendar-component-set><c:comp name=\"VEVENT\"/></c:supported-calendar-component-set>"))
                // The REPORT answers with one event, with etag "1" and UTC times.
                exchange.requestMethod == "REPORT" && path == "/dav/work/" -> 207 to multistatus(
                    response("/dav/work/standup.ics", "<d:getetag>\"1\"</d:getetag><c:calendar-data>BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" +
                        "BEGIN:VEVENT\r\nUID:standup@test\r\nSUMMARY:Standup\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T091500Z\r\n" +
                        "END:VEVENT\r\nEND:VCALENDAR\r\n</c:calendar-data>"))
                // Every PUT is recorded with its path and body and answered 201 with no body.
                exchange.requestMethod == "PUT" -> {
                    puts.add(path to exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    201 to ""
                }
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; 0 would mean a chunked one.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val db = TestDatabase.open()
        val data = CalendarDataManager.getInstance(ResourceBundle.getBundle("bundles.lang"), null)
        val account = Account()
        account.accountType = Account.AccountType.CALDAV_CALENDAR
        account.name = "Work server"
        account.username = "anna"
        account.setPassword(UiUtils<String>(), "secret")
        account.url = "http://127.0.0.1:${server.address.port}/dav/"
        account.calDAVDepth = 1
        account.isVisible = true
        db.save(account)
        // Reloads so that the data manager sees the account saved straight into the database.
        data.reloadAccounts()
        data.reloadCalendarList(false)

        val syncer = CalDavSyncer(account.username, account.getPassword(UiUtils<String>()), account.url, null,
                account.isIgnoreSSLHostProblems, data, account.calDAVDepth, account)
        syncer.fetchCalendars(FormControlExtensions())

        val calendars = db.selectWhereArgs(Calendar::class.java, "fkAccount=?", account.pk)
        assertEquals(listOf("Work" to "/dav/work/"), calendars.map { it.name to it.idurl })
        // "#FF8000FF" is read as RGBA: FF, 80, 00 give 255, 128, 0, and the trailing alpha is not
        // stored.
        assertEquals(listOf(255, 128, 0), listOf(calendars[0].colorR, calendars[0].colorG, calendars[0].colorB))
        val downloaded = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendars[0].pk)
        assertEquals(listOf("Standup"), downloaded.map { it.title })
        // 1_767_604_500_000 − 1_767_603_600_000 = 900_000 ms, the event's 15 minutes.
        assertEquals(1_767_603_600_000L to 1_767_604_500_000L, downloaded[0].startTime.time to downloaded[0].endTime.time)
        // The identifier is the href the event came from.
        assertEquals("/dav/work/standup.ics", downloaded[0].identifier)

        val local = Event()
        local.title = "Lunch"
        local.startTime = Date(1_767_700_800_000L)
        // 3_600_000 ms after the start: a one-hour event, expected in UTC in the PUT.
        local.endTime = Date(1_767_704_400_000L)
        local.fkCalendar = calendars[0].pk
        // Only events with this flag are uploaded; the downloaded event is not sent back, so there
        // is exactly one PUT.
        local.isNeedsUpload = true
        db.save(local)
        syncer.uploadChangedEvents(null)

        assertEquals(1, puts.size)
        // The syncer names the new resource itself, under the calendar's href and ending in
        // ".ics".
        assertTrue(puts[0].first.startsWith("/dav/work/") && puts[0].first.endsWith(".ics"), puts[0].first)
        assertTrue(puts[0].second.contains("DTSTART:20260106T120000Z\r\nDTEND:20260106T130000Z\r\nSUMMARY:Lunch\r\n"), puts[0].second)
        val uploaded = db.findByPk(local.pk, Event::class.java)!!
        // After the 201 the flag is cleared and the PUT path is kept as the identifier.
        assertFalse(uploaded.isNeedsUpload)
        assertEquals(puts[0].first, uploaded.identifier)
    }

    /**
     * "d" is DAV:, "c" is CalDAV and "D" is the namespace of calendar-color; prefixes are
     * case-sensitive, so "d" and "D" differ.
     */
    private fun multistatus(responses: String) =
        "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:D=\"http://apple.com/ns/ical/\">$responses</d:multistatus>"

    /**
     * Each response carries one propstat with status 200.
     */
    private fun response(href: String, props: String) =
        "<d:response><d:href>$href</d:href><d:propstat><d:prop>$props</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
}
