package com.prilelia.desktop.network.microsoft

import com.fasterxml.jackson.databind.node.ObjectNode
import com.prilelia.common.exchange.ExchangeGraphSyncer
import com.prilelia.common.formatting.SyncProgressListener
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GraphStub
import com.prilelia.stubs.MAPPER
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.ResourceBundle

/** An Office 365 (Graph) account's calendars and events synced both ways by ExchangeGraphSyncer, as SyncController runs it, against the stand-ins. */
@Tag("standins")
class GraphCalendarStandInTest {

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
        CalendarDataManager.instance = null // the next test starts with its own accounts
    }

    @Test
    fun downloadsTheCalendarsAndEventsAndUploadsChanges() {
        TestFx.start()
        val graph = StandIns.server.stub<GraphStub>()
        val calendarId = graph.calendars.keys.first()
        graph.addEvent(calendarId, event("Standup", "2026-01-05T09:00:00.0000000", "2026-01-05T09:15:00.0000000"))
        val db = TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        // A store left by an earlier test would still read that test's database, so it is dropped
        // before getInstance builds one on this database.
        CalendarDataManager.instance = null
        AccountManager.getInstance(bundle).reset()
        val data = CalendarDataManager.getInstance(bundle, null)
        val settings = LayoutContext(bundle, data, null)
        AccountManager.addOffice365GraphAccount(StandIns.microsoftUser(), StandIns.microsoftToken(), settings)
        // The empty runnable only returns once the FX thread has run what was queued before it, so
        // the new account is in the list read below.
        FxThread.runAndWait {}
        // single() fails if the add made no Graph calendar account or more than one.
        val account = data.getAccounts().single { it.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR }
        val sync = ExchangeGraphSyncer(data, account, settings)
        val progress = object : SyncProgressListener {
            override fun syncProgressMsg(msg: String) {}
            override fun syncProgress(calendar: Calendar) {}
            override fun syncProgress(event: Event) {}
            override fun downloadingCalendarList(calendars: List<Calendar>, account: Account) {}
        }

        sync.onSyncResult(progress, settings)
        val calendar = db.selectWhereArgs(Calendar::class.java, "fkAccount=?", account.pk).single()
        assertEquals("Calendar" to calendarId, calendar.name to calendar.idurl)
        val downloaded = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).single()
        // 1_767_603_600_000 is 2026-01-05 09:00 UTC in epoch milliseconds (1_767_225_600_000 for
        // January 1, plus 4 days and 9 hours). The event's own "UTC" zone decides it, not the
        // Auckland calendar of the test database.
        assertEquals("Standup" to 1_767_603_600_000L, downloaded.title to downloaded.startTime.time)

        val local = StandIns.renameAndAddEvent(downloaded, calendar)
        sync.onSyncResult(progress, settings)
        assertEquals(setOf("Daily standup", "Lunch"), graph.events[calendarId]!!.values.map { it.path("subject").textValue() }.toSet())

        val lunch = db.findByPk(local.pk, Event::class.java)!!
        lunch.isDeleted = true
        lunch.isNeedsUpload = true
        db.save(lunch)
        // The server gains an event in the same round that the local deletion goes up, so one sync
        // has to both send and fetch.
        graph.addEvent(calendarId, event("Review", "2026-01-07T14:00:00.0000000", "2026-01-07T15:00:00.0000000"))
        sync.onSyncResult(progress, settings)
        // The stub keeps a removed event under its id, marked "@removed", instead of dropping it.
        assertEquals(true, graph.events[calendarId]!![lunch.identifier]!!.has("@removed"))
        assertEquals(setOf("Daily standup", "Review"), db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title }.toSet())
    }

    /**
     * The subject and times go into the JSON unescaped, so they must not hold quotes or
     * backslashes.
     */
    private fun event(subject: String, start: String, end: String) = MAPPER.readTree(
        """{"subject":"$subject","start":{"dateTime":"$start","timeZone":"UTC"},"end":{"dateTime":"$end","timeZone":"UTC"},"isAllDay":false}""") as ObjectNode
}
