package com.prilelia.common.exchange

import com.prilelia.common.formatting.SyncProgressListener
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.getExchangeCategoryColor
import app.content.UiUtils
import com.prilelia.desktop.network.OAuthToken
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.view.edit.ExchangeMeetingEditView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.ExchangeStub
import com.prilelia.stubs.MicrosoftOAuthStub
import java.util.Base64
import java.util.Date
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import javafx.application.Platform
import javafx.scene.control.ComboBox
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/**
 * The sync of an Office 365 (EWS) calendar account as SyncController runs it, against the EWS stand-in: the calendar
 * folders of the mailbox become the account's calendars, its category list the account's Exchange categories, and
 * events go both ways.
 */
@Tag("standins")
class ExchangeCalendarSyncManagerTest {

    private val listener = object : SyncProgressListener {
        override fun syncProgressMsg(msg: String) {}
        override fun syncProgress(calendar: Calendar) {}
        override fun syncProgress(event: Event) {}
        override fun downloadingCalendarList(calendars: List<Calendar>, account: Account) {}
    }

    @Test
    fun syncsTheMailboxCalendarsCategoriesAndEventsBothWays() {
        val bundle = ResourceBundle.getBundle("bundles/lang")
        val data = TestDatabase.openCalendarData(bundle)
        val oauth = StandIns.server.stub<MicrosoftOAuthStub>()
        val ews = StandIns.server.stub<ExchangeStub>()
        val mailbox = ews.mailbox(oauth.email)
        // A second calendar folder besides the mailbox's default calendar, identified by
        // "work-folder".
        mailbox.folder("work-folder", "calendar", "Work", "CalendarFolder", "IPF.Appointment")
        ews.insert(oauth.email, "work-folder", "<t:CalendarItem><t:Subject>Standup</t:Subject><t:Start>2026-01-05T09:00:00Z</t:Start>" +
                "<t:End>2026-01-05T09:15:00Z</t:End><t:Categories><t:String>Holiday</t:String></t:Categories></t:CalendarItem>")
        // The mailbox's master category list as Outlook stores it: color is the preset number (7 = blue)
        mailbox.configurations["calendar/CategoryList"] = Base64.getEncoder().encodeToString(("<?xml version=\"1.0\"?><categories default=\"Holiday\" xmlns=\"CategoryList.xsd\">" +
                "<category name=\"Holiday\" color=\"7\" keyboardShortcut=\"0\" guid=\"{00000000-0000-0000-0000-000000000007}\"/></categories>").toByteArray())
        val settings = LayoutContext(bundle, data, null)
        AccountManager.addOffice365Account(oauth.email, OAuthToken().apply {
            accessToken = oauth.newAccessToken(); refreshToken = oauth.newRefreshToken(); expiresIn = 3600; tokenType = "Bearer"
        }, settings)
        // Waits until everything queued on the FX thread before this point has run. That includes
        // anything the account setup posted there, and it must finish before the account is looked
        // up.
        val done = CountDownLatch(1)
        Platform.runLater { done.countDown() }
        done.await()
        val account = data.getAccounts().single { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR }
        val sync = ExchangeCalendarSyncManager(data, account, settings)

        sync.onSyncResult(listener, settings)
        val calendars = data.getCalendarsOfAccount(account).associateBy { it.name }
        // The default folder maps to the fixed folderId of FolderType. Other folders keep their
        // EWS id as idurl.
        assertEquals(mapOf("Calendar" to FolderType.PRILELIA_EXCHANGE_CALENDAR.folderId, "Work" to "work-folder"), calendars.mapValues { it.value.idurl })
        val db = Database.getInstance()
        val standup = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendars["Work"]!!.pk).single()
        // 1_767_603_600_000 ms is the Start of the inserted Standup item, 09:00:00Z, in epoch
        // milliseconds.
        assertEquals("Standup" to 1_767_603_600_000L, standup.title to standup.startTime.time)
        // The category list is stored with the account; its color number is shown in the Outlook palette's blue
        val category = ExchangeCalendarSyncManager.exchangeCategories.items.single { it.fkAccount == account.pk }
        assertEquals("Holiday" to ExchangeCategory.AccountType.CALENDAR, category.name to category.accountType)
        assertEquals(UiUtils.toOpaqueArgb(157, 183, 232), getExchangeCategoryColor(category))

        standup.title = "Daily standup"
        // The flag makes the next sync send the renamed event.
        standup.isNeedsUpload = true
        db.save(standup)
        val lunch = Event()
        lunch.title = "Lunch"
        // The end is 3,600,000 ms after the start, a one-hour event.
        lunch.startTime = Date(1_767_700_800_000L)
        lunch.endTime = Date(1_767_704_400_000L)
        lunch.fkCalendar = calendars["Calendar"]!!.pk
        lunch.isNeedsUpload = true
        db.save(lunch)
        sync.onSyncResult(listener, settings)
        fun subjects(folder: String) = mailbox.items.values.filter { mailbox.folderOf(it) == folder }.map { ExchangeStub.child(it, "Subject")!!.textContent }
        assertEquals(listOf("Daily standup") to listOf("Lunch"), subjects("work-folder") to subjects("calendar"))

        val uploaded = db.findByPk(lunch.pk, Event::class.java)!!
        uploaded.isDeleted = true
        uploaded.isNeedsUpload = true
        db.save(uploaded)
        sync.onSyncResult(listener, settings)
        assertEquals(emptyList<String>(), subjects("calendar"))

        // a meeting that its organizer has cancelled: Exchange refuses the acceptance, which stays to be sent, with the error shown
        ews.insert(oauth.email, "work-folder", "<t:CalendarItem><t:Subject>Review</t:Subject><t:Start>2026-01-07T10:00:00Z</t:Start><t:End>2026-01-07T11:00:00Z</t:End>" +
                "<t:IsMeeting>true</t:IsMeeting><t:IsCancelled>true</t:IsCancelled><t:MyResponseType>NoResponseReceived</t:MyResponseType><t:Organizer><t:Mailbox>" +
                "<t:Name>Bob</t:Name><t:EmailAddress>bob@example.org</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox></t:Organizer></t:CalendarItem>")
        sync.onSyncResult(listener, settings)
        // The cancelled meeting must have been downloaded into the Work calendar.
        val review = db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendars["Work"]!!.pk).single { it.title == "Review" }
        // accepted in the meeting's editor, as CalendarActionsImpl.showExchangeMeetingEditView shows it
        TestFx.onFxThread {
            val editor = ExchangeMeetingEditView(review, LayoutContext(bundle, data, TestFx.noActions), null)
            // The response box has no id, so it is found as the only ComboBox holding Response
            // items.
            val response = TestFx.nodes(editor).filterIsInstance<ComboBox<*>>().single { it.items.any { item -> item is ExchangeMeetingEditView.Response } }
            (response as ComboBox<ExchangeMeetingEditView.Response>).selectionModel.select(ExchangeMeetingEditView.Response.YES)
            editor.onSave()
        }
        sync.onSyncResult(listener, settings)
        val refused = db.findByPk(review.pk, Event::class.java)!!
        // The pending response is still Accept, and the upload error flag is set.
        assertEquals(MeetingResponseType.Accept.ordinal to true, refused.exchangeResponseTypeToUpload to refused.isUploadError)
    }
}
