package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.TestFx
import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.ExchangeContactSync
import com.prilelia.desktop.controller.FolderIdHolder
import com.prilelia.desktop.controller.settings.ContactAccountListCell
import com.prilelia.desktop.controller.settings.SettingsContactsController
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.edit.MatchingContactSink
import com.prilelia.desktop.view.SyncFinishHandler
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.tasks.SyncTasksProgressView
import com.prilelia.stubs.ExchangeStub
import java.util.ResourceBundle
import javafx.beans.property.BooleanProperty
import javafx.fxml.FXMLLoader
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/**
 * An on-premises Exchange account (user, password, the stand-in's URL) syncing its contacts and tasks over EWS
 * against the stand-in, and the address list search of the contacts through it.
 */
@Tag("standins")
class ExchangeContactsTasksStandInTest {

    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private val url = "https://mail.stubmail.example/EWS/Exchange.asmx"
    private val ews = StandIns.server.stub<ExchangeStub>()

    private fun subjects(folder: String, field: String) = ews.mailbox(ews.user).let { box ->
        synchronized(box) { box.items.values.filter { box.folderOf(it) == folder }.map { ExchangeStub.child(it, field)!!.textContent }.toSet() }
    }

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
    }

    @Test
    fun contactsSyncBothWaysAndTheAddressListFindsAName() {
        ews.insert(ews.user, "contacts", "<t:Contact><t:DisplayName>Ada Lovelace</t:DisplayName><t:GivenName>Ada</t:GivenName><t:Surname>Lovelace</t:Surname></t:Contact>")
        val data = TestDatabase.openCalendarData(bundle)
        val settings = LayoutContext(bundle, data, null)
        AccountManager.addExchangeAccount(ews.user, ews.password, url, settings)
        FxThread.runAndWait {}
        val account = data.getAccounts().single { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR }
        lateinit var manager: ContactManager
        FxThread.runAndWait {
            manager = ContactManager(settings)
            ContactManager.setInstance(manager)
        }
        // as Controller.onSyncContacts runs it
        val sync = ExchangeContactSync(account, null, settings)
        sync.uploadContactChanges(ContactSyncChanges())
        sync.syncContacts(FolderIdHolder(), ContactSyncChanges())
        FxThread.runAndWait {}
        assertEquals(listOf("Ada" to "Ada Lovelace"), manager.contacts.map { it.givenName to it.displayName })

        val babbage = Contact().apply { givenName = "Charles"; familyName = "Babbage"; fullName = "Charles Babbage"; title = fullName; needsUpload = true; generateDisplayName() }
        manager.saveContact(ContactDetails(babbage, emptyList(), null, emptyList(), null, null, null, null, null, null, null), account)
        sync.uploadContactChanges(ContactSyncChanges())
        assertEquals(setOf("Ada Lovelace", "Charles Babbage"), subjects("contacts", "DisplayName"))
        // the title goes up as the display name prefix (MAPI tag 0x3A45), which Exchange shows as the contact's title
        val uploaded = ews.mailbox(ews.user).items.values.single { ExchangeStub.child(it, "DisplayName")?.textContent == "Charles Babbage" }
        val properties = uploaded.getElementsByTagNameNS("*", "ExtendedProperty").let { list -> (0 until list.length).map { list.item(it) as org.w3c.dom.Element } }
        assertEquals(listOf(0x3A45 to "Charles Babbage"), properties.map {
            Integer.decode(ExchangeStub.child(it, "ExtendedFieldURI")!!.getAttribute("PropertyTag")) to ExchangeStub.child(it, "Value")!!.textContent })

        // with the group the editor offers: saved, then moved into the group's folder; a second upload adds no copy
        val group = manager.groupCache.items.single { it.fkAccount == account.pk && it.title == "Contacts" }
        val lamarr = Contact().apply { givenName = "Hedy"; familyName = "Lamarr"; fullName = "Hedy Lamarr"; title = fullName; needsUpload = true; generateDisplayName() }
        manager.saveContact(ContactDetails(lamarr, emptyList(), null, listOf(group), null, null, null, null, null, null, null), account)
        repeat(2) { sync.uploadContactChanges(ContactSyncChanges()) }
        assertEquals(1, ews.mailbox(ews.user).items.values.count { ExchangeStub.child(it, "DisplayName")?.textContent == "Hedy Lamarr" })
        assertTrue(manager.contacts.none { it.needsUpload })

        val found = ArrayList<String>()
        manager.collectMatchingContacts("anna", MatchingContactSink<String> { contact, list, _ -> list.add(contact.contact.displayName) }, found)
        assertEquals(listOf(ews.user), found)
    }

    /** Settings > Contacts lists the Exchange account, and its tick saves the account with contact sync on (what Controller.onSyncContacts asks). */
    @Test
    fun settingsContactsTurnsOnAnExchangeAccountsContactSync() {
        val data = TestDatabase.openCalendarData(bundle)
        val settings = LayoutContext(bundle, data, null)
        AccountManager.addExchangeAccount(ews.user, ews.password, url, settings)
        FxThread.runAndWait {
            ContactManager.setInstance(ContactManager(settings))
            val loader = FXMLLoader(SettingsContactsController::class.java.getResource("settings_contacts.fxml"), bundle)
            loader.load<Any>()
            val list = loader.getController<SettingsContactsController>().apply { setProgramSettings(settings) }.listViewAccounts
            val cell = list.cellFactory.call(list) as ContactAccountListCell
            cell.updateListView(list)
            cell.updateIndex(0)
            (cell.selectedStateCallback.call(cell.item) as BooleanProperty).set(true)
        }
        val account = data.getAccounts().single()
        assertTrue(Database.getInstance().findByPk(account.pk, Account::class.java).isSyncContacts)
    }

    @Test
    fun tasksSyncBothWays() {
        ews.insert(ews.user, "tasks", "<t:Task><t:Subject>Made on the server</t:Subject></t:Task>")
        val data = TestDatabase.openCalendarData(bundle)
        val context = LayoutContext(bundle, data, null)
        val tasks = data.networkService
        AccountManager.addTasksExchangeAccount(ews.user, ews.password, url, context)
        fun sync() = tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), null, context, SyncType.SYNC_MANUAL).also { TestFx.settle() }
        fun local(): GTasksList = tasks.getTaskLists().single() as GTasksList

        sync()
        assertEquals(listOf("Made on the server"), local().get_tasks().map { it.name })
        // added in the list (CalendarActionsImpl.addTask)
        val added = GTasksTask().apply { setName("Added in the list"); setNeedsUpload(true) }
        local().addTask(added)
        tasks.saveTask(added)
        sync()
        assertEquals(setOf("Made on the server", "Added in the list"), subjects("tasks", "Subject"))

        tasks.deleteTask(local().get_tasks().single { it.name == "Made on the server" })
        tasks.saveTaskList(local())
        sync()
        assertEquals(setOf("Added in the list"), subjects("tasks", "Subject"))

        // renamed while a sync runs, after its upload and before it reads the list again: kept for the next sync's upload
        val renamedDuringTheSync = object : SyncTasksProgressView(context, SyncFinishHandler {}) {
            override fun syncProgress(list: GTasksList) {
                val task = local().get_tasks().single().apply { setName("Renamed during the sync"); setNeedsUpload(true) }
                tasks.saveTask(task)
            }
        }
        tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), renamedDuringTheSync, context, SyncType.SYNC_MANUAL)
        TestFx.settle()
        sync()
        assertEquals(setOf("Renamed during the sync"), subjects("tasks", "Subject"))
    }
}
