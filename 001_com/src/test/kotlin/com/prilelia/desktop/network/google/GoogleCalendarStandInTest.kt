package com.prilelia.desktop.network.google

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.GoogleCalendarSync
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.calendars.CalendarContextMenuFactory
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GoogleCalendarStub
import com.prilelia.stubs.GoogleOAuthStub
import com.prilelia.stubs.MAPPER
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.GregorianCalendar
import java.util.ResourceBundle
import javafx.application.Platform

/** A Google account's calendars and events synced both ways by GoogleCalendarSync, as SyncController runs it, against the stand-ins; a subscribed calendar left. */
@Tag("standins")
class GoogleCalendarStandInTest {

    @AfterEach
    fun tearDown() {
        // Each test opens its own database; it is closed after the test.
        Database.getInstance().close()
    }

    @Test
    fun downloadsTheCalendarsAndEventsAndUploadsChanges() {
        TestFx.start()
        val oauth = StandIns.server.stub<GoogleOAuthStub>()
        val stub = StandIns.server.stub<GoogleCalendarStub>()
        // Inserted into the primary calendar, whose id is the account's email, before the first
        // sync.
        stub.insertEvent(oauth.email, MAPPER.readTree("""{"summary":"Standup","start":{"dateTime":"2026-01-05T09:00:00Z"},"end":{"dateTime":"2026-01-05T09:15:00Z"}}""") as ObjectNode)
        val db = TestDatabase.open()
        val data = CalendarDataManager.getInstance(ResourceBundle.getBundle("bundles.lang"), null)
        val account = StandIns.googleAccount()
        // Reloaded so that the data manager knows the account StandIns.googleAccount created.
        data.reloadAccounts()
        val sync = GoogleCalendarSync(data, ConvertTranslations(), ResourceBundle.getBundle("bundles.lang"))

        sync.syncAccount(account, null, SyncType.SYNC_MANUAL)
        // The first sync creates exactly one calendar, the primary.
        val calendar = db.selectWhereArgs(Calendar::class.java, "fkAccount=?", account.pk).single()
        assertEquals(oauth.email, calendar.idurl)
        val downloaded = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).single()
        // The number is the event's start instant in epoch milliseconds, so the stored start is
        // the UTC time unshifted by the local zone.
        assertEquals("Standup" to 1_767_603_600_000L, downloaded.title to downloaded.startTime.time)

        // The next assertion shows this renames the event to "Daily standup" and adds "Lunch".
        val local = StandIns.renameAndAddEvent(downloaded, calendar)
        sync.syncAccount(account, null, SyncType.SYNC_MANUAL)
        assertEquals(setOf("Daily standup", "Lunch"), stub.events[oauth.email]!!.values.map { it.path("summary").textValue() }.toSet())

        val lunch = db.findByPk(local.pk, Event::class.java)!!
        lunch.isDeleted = true
        // Deleted and marked for upload: the sync cancels the event on the server instead of
        // dropping it there.
        lunch.isNeedsUpload = true
        db.save(lunch)
        // An all-day event; its end date is exclusive, so it covers one day only.
        stub.insertEvent(oauth.email, MAPPER.readTree("""{"summary":"Review","start":{"date":"2026-01-07"},"end":{"date":"2026-01-08"}}""") as ObjectNode)
        sync.syncAccount(account, null, SyncType.SYNC_MANUAL)
        assertEquals("cancelled", stub.events[oauth.email]!![lunch.identifier]!!.path("status").textValue())
        assertEquals(setOf("Daily standup", "Review"), db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title }.toSet())

        // a read-only calendar of the list, unsubscribed in its context menu: its events leave the day at once, the primary's stay, a sync brings none back
        stub.addCalendar("club@group.calendar.google.com", "Club").put("accessRole", "reader")
        stub.insertEvent("club@group.calendar.google.com", MAPPER.readTree("""{"summary":"Club night","start":{"date":"2026-01-07"},"end":{"date":"2026-01-08"}}""") as ObjectNode)
        sync.syncAccount(account, null, SyncType.SYNC_MANUAL)
        // clear() before set() gives local midnight in the data's time zone. Month 0 is January.
        val day = GregorianCalendar(data.timeZone).apply { clear(); set(2026, 0, 7) }.time
        assertEquals(setOf("Review", "Club night"), data.getEventsForDay(day).map { it.title }.toSet())
        val club = db.selectWhereArgs(Calendar::class.java, "idurl=?", "club@group.calendar.google.com").single()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        ContactManager.setInstance(ContactManager(LayoutContext(bundle, data, null))) // as the main window's start does; deleting cleans up its caches
        // The menu is built and fired on the FX thread; pressOk confirms the dialog it opens.
        Platform.runLater { CalendarContextMenuFactory(LayoutContext(bundle, data, null), null).createContextMenu(listOf(club)).items.single { it.text == bundle.getString("unsubscribe") }.fire() }
        TestFx.pressOk()
        // Checked right after confirming, before any sync.
        assertEquals(listOf("Review"), data.getEventsForDay(day).map { it.title })
        sync.syncAccount(account, null, SyncType.SYNC_MANUAL)
        // The server's calendar list now holds only the primary, so no later sync can bring the
        // club's events back.
        assertEquals(listOf(oauth.email), stub.calendars.keys.toList())
        assertEquals(listOf("Review"), data.getEventsForDay(day).map { it.title })
    }
}
