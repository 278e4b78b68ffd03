package com.prilelia.common.exchange

import com.prilelia.common.formatting.SyncProgressListener
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.getExchangeCategoryColor
import app.content.UiUtils
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import javafx.application.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The sync of an Exchange (EWS) calendar account as SyncController runs it, against an EWS stand-in on loopback that
 * the account's server URL field points at: the calendar folders of the mailbox become the account's calendars, its
 * category list the account's Exchange categories.
 */
class ExchangeCalendarSyncManagerTest {

    private val types = "http://schemas.microsoft.com/exchange/services/2006/types"
    private val messages = "http://schemas.microsoft.com/exchange/services/2006/messages"

    private fun envelope(body: String) = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Header><h:ServerVersionInfo MajorVersion="14" MinorVersion="2" MajorBuildNumber="0" MinorBuildNumber="0" Version="Exchange2010_SP2" xmlns:h="$types"/></s:Header>
<s:Body xmlns:m="$messages" xmlns:t="$types">$body</s:Body></s:Envelope>"""

    private val rights = "<t:EffectiveRights><t:CreateAssociated>true</t:CreateAssociated><t:CreateContents>true</t:CreateContents>" +
            "<t:CreateHierarchy>true</t:CreateHierarchy><t:Delete>true</t:Delete><t:Modify>true</t:Modify><t:Read>true</t:Read></t:EffectiveRights>"

    private fun answer(request: String): String = when {
        request.contains("FindFolder") -> envelope("""<m:FindFolderResponse><m:ResponseMessages><m:FindFolderResponseMessage ResponseClass="Success">
<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView="1" IncludesLastItemInRange="true"><t:Folders>
<t:CalendarFolder><t:FolderId Id="work-folder" ChangeKey="a"/><t:DisplayName>Work</t:DisplayName>$rights</t:CalendarFolder>
</t:Folders></m:RootFolder></m:FindFolderResponseMessage></m:ResponseMessages></m:FindFolderResponse>""")
        request.contains("GetFolder") -> envelope("""<m:GetFolderResponse><m:ResponseMessages><m:GetFolderResponseMessage ResponseClass="Success">
<m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:CalendarFolder><t:FolderId Id="calendar-folder" ChangeKey="b"/>
<t:DisplayName>Calendar</t:DisplayName>$rights</t:CalendarFolder></m:Folders></m:GetFolderResponseMessage></m:ResponseMessages></m:GetFolderResponse>""")
        request.contains("FindItem") -> envelope("""<m:FindItemResponse><m:ResponseMessages><m:FindItemResponseMessage ResponseClass="Success">
<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView="0" IncludesLastItemInRange="true"><t:Items/></m:RootFolder>
</m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse>""")
        else -> envelope("""<m:GetUserConfigurationResponse><m:ResponseMessages><m:GetUserConfigurationResponseMessage ResponseClass="Success">
<m:ResponseCode>NoError</m:ResponseCode><m:UserConfiguration><t:UserConfigurationName Name="CategoryList"><t:DistinguishedFolderId Id="calendar"/>
</t:UserConfigurationName><t:XmlData>$categoryList</t:XmlData></m:UserConfiguration>
</m:GetUserConfigurationResponseMessage></m:ResponseMessages></m:GetUserConfigurationResponse>""")
    }

    /** The mailbox's master category list as Outlook stores it: color is the preset number (7 = blue). */
    private val categoryList = Base64.getEncoder().encodeToString(("<?xml version=\"1.0\"?><categories default=\"Holiday\" xmlns=\"CategoryList.xsd\">" +
            "<category name=\"Holiday\" color=\"7\" keyboardShortcut=\"0\" guid=\"{00000000-0000-0000-0000-000000000007}\"/></categories>").toByteArray())

    @Test
    fun syncTurnsTheMailboxCalendarFoldersIntoCalendarsOfTheAccount() {
        TestFx.start()
        TestDatabase.open()
        val requests = Collections.synchronizedList(ArrayList<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/EWS/Exchange.asmx") { exchange ->
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add(request)
            val response = answer(request).toByteArray()
            exchange.responseHeaders.set("Content-Type", "text/xml; charset=utf-8")
            exchange.sendResponseHeaders(200, response.size.toLong())
            exchange.responseBody.use { it.write(response) }
        }
        server.start()
        try {
            val bundle = ResourceBundle.getBundle("bundles/lang")
            CalendarDataManager.instance = null
            AccountManager.getInstance(bundle).reset()
            val data = CalendarDataManager.getInstance(bundle, null)
            val settings = LayoutContext(bundle, data, null)
            AccountManager.addExchangeAccount("anna@example.org", "pw", "http://127.0.0.1:${server.address.port}/EWS/Exchange.asmx", settings)
            val done = CountDownLatch(1)
            Platform.runLater { done.countDown() }
            done.await()
            val account = data.getAccounts().single { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR }

            ExchangeCalendarSyncManager(data, account, settings).onSyncResult(object : SyncProgressListener {
                override fun syncProgressMsg(msg: String) {}
                override fun syncProgress(calendar: Calendar) {}
                override fun syncProgress(event: Event) {}
                override fun downloadingCalendarList(calendars: List<Calendar>, account: Account) {}
            }, settings)

            val calendars = data.getCalendarsOfAccount(account).associateBy({ it.name }, { it.idurl })
            assertEquals(mapOf("Calendar" to FolderType.PRILELIA_EXCHANGE_CALENDAR.folderId, "Work" to "work-folder"), calendars)
            // The events of both calendars were asked for, the default one by its well-known name
            assertEquals(2, requests.count { it.contains("FindItem") }, requests.joinToString("\n\n"))
            assertEquals(1, requests.count { it.contains("FindItem") && it.contains("DistinguishedFolderId Id=\"calendar\"") })
            // The category list is stored with the account; its color number is shown in the Outlook palette's blue
            val category = ExchangeCalendarSyncManager.exchangeCategories.items.single { it.fkAccount == account.pk }
            assertEquals("Holiday", category.name)
            assertEquals(ExchangeCategory.AccountType.CALENDAR, category.accountType)
            assertEquals(UiUtils.toOpaqueArgb(157, 183, 232), getExchangeCategoryColor(category))
        } finally {
            server.stop(0)
        }
    }
}
