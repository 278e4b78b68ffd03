package com.prilelia.desktop.network.google

import com.fasterxml.jackson.databind.node.ObjectNode
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.GoogleMultiLoginController
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.network.contacts.ContactsSync
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GoogleOAuthStub
import com.prilelia.stubs.GooglePeopleStub
import com.prilelia.stubs.MAPPER
import javafx.application.Platform
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * A Google account's contacts synced by ContactsSync as Controller.onSyncContacts runs it (upload, then download)
 * against the stand-ins, and a full download again when the stand-in refuses the sync token.
 */
@Tag("standins")
class GoogleContactsStandInTest {

    @AfterEach
    fun tearDown() {
        // Database.getInstance() is shared by all tests, so it is closed here and the next test's
        // TestDatabase.open starts from a fresh one.
        Database.getInstance().close()
    }

    @Test
    fun downloadsAndUploadsContactsAndStartsOverOnARefusedSyncToken() {
        TestFx.start()
        val people = StandIns.server.stub<GooglePeopleStub>()
        people.addPerson(MAPPER.readTree("""{"names":[{"givenName":"Ada","familyName":"Lovelace"}],"emailAddresses":[{"value":"ada@example.org","type":"home"}],
            "urls":[{"value":"https://ada.example.org"}],"organizations":[{"name":"Analytical Engines","title":"Analyst"}],
            "imClients":[{"username":"ada.lovelace","protocol":"skype"}]}""") as ObjectNode)
        val bundle = ResourceBundle.getBundle("bundles.lang")
        TestDatabase.open()
        val account = StandIns.googleAccount()
        AccountManager.getInstance(bundle).reset()
        val settings = LayoutContext(bundle, null, null)
        lateinit var manager: ContactManager
        lateinit var sync: ContactsSync
        // ContactManager and the progress view are made on the FX thread. The manager is installed
        // as the shared instance before the sync that fills it is built.
        FxThread.runAndWait {
            manager = ContactManager(settings)
            ContactManager.setInstance(manager)
            sync = ContactsSync(account, SyncContactsProgressView(settings, null, null))
        }

        sync.uploadChangedContacts(bundle, ContactSyncChanges())
        sync.syncContacts(bundle, ContactSyncChanges())
        // An empty block queued on the FX thread returns only after the sync's FX-thread updates
        // have run, so manager.contacts is complete when it is read.
        FxThread.runAndWait {}
        assertEquals(listOf("Ada Lovelace"), manager.contacts.map { it.fullName })
        // her e-mail address, website, organization and messenger, as the contact's details load them
        fun adasDetails() = ContactDetails.createLoaded(manager.contacts.single { it.fullName == "Ada Lovelace" }).let {
            listOf(it.emails!!.map { e -> e.address }, it.websites!!.map { w -> w.href }, it.organizations!!.map { o -> o.orgName }, it.instantMessengers!!.map { i -> i.address })
        }
        val adas = listOf(listOf("ada@example.org"), listOf("https://ada.example.org"), listOf("Analytical Engines"), listOf("ada.lovelace"))
        assertEquals(adas, adasDetails())

        // needsUpload is what makes the next uploadChangedContacts send Babbage; without it he
        // would stay local only.
        val babbage = Contact().apply { givenName = "Charles"; familyName = "Babbage"; fullName = "Charles Babbage"; title = fullName; needsUpload = true; generateDisplayName() }
        manager.saveContact(ContactDetails(babbage, emptyList(), null, emptyList(), null, null, null, null, null, null, null), account)
        // Ada edited too: the upload takes her back as Google answers it, her details updated in place
        manager.saveContact(ContactDetails.createLoaded(manager.contacts.single { it.fullName == "Ada Lovelace" }).apply { contact.nickname = "Countess"; contact.needsUpload = true }, account)
        sync.uploadChangedContacts(bundle, ContactSyncChanges())
        assertEquals(setOf("Ada Lovelace", "Charles Babbage"), people.people.values.map { it.path("names")[0].path("displayName").textValue() }.toSet())
        FxThread.runAndWait {}
        assertEquals(adas, adasDetails())

        account.contactsSyncToken = "unknown"
        sync.syncContacts(bundle, ContactSyncChanges())
        FxThread.runAndWait {}
        assertEquals(setOf("Ada Lovelace", "Charles Babbage"), manager.contacts.map { it.fullName }.toSet())
        assertEquals(people.people.keys, manager.contacts.map { it.identifier }.toSet())
    }

    /** The setup wizard's Google sign-in with Contacts ticked (as SetupController.onNext starts it) saves the account with contact sync on. */
    @Test
    fun theWizardsContactsTickTurnsOnContactSync() {
        val oauth = StandIns.server.stub<GoogleOAuthStub>()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = TestDatabase.openCalendarData(bundle)
        val actions = TestFx.noActions
        val saved = CompletableFuture<Unit>()
        // The controller is started with runLater and not waited on. It reports the stored account
        // only through the Runnable that completes `saved`.
        Platform.runLater {
            GoogleMultiLoginController(Account().apply { accountType = Account.AccountType.GOOGLE_CALENDAR }, LayoutContext(bundle, data, actions),
                Runnable { saved.complete(Unit) }, null, EmojiHandler(false, false, true, false, false), null)
        }
        // Waits at most 60 s for that callback and throws TimeoutException if it never comes.
        saved.get(60, TimeUnit.SECONDS)
        val account = Database.getInstance().findByPk(data.getAccounts().single().pk, Account::class.java)
        assertEquals(oauth.email to true, account.username to account.isSyncContacts)
    }
}
