package com.prilelia.desktop.network.contacts

import app.content.UiUtils
import com.prilelia.desktop.Radicale
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.ResourceBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A CardDAV account added as its Settings dialog adds it, synced both ways as Sync > Contacts does it, against Radicale. */
class CardDavAccountSyncTest {

    /**
     * A separate Radicale for each test, closed in tearDown.
     */
    private val radicale = Radicale()
    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private val settings = LayoutContext(bundle, null, null)
    private lateinit var manager: ContactManager

    @AfterEach
    fun tearDown() {
        radicale.close()
        Database.getInstance().close()
    }

    /** The program's contacts at its start, and the Radicale account added as the account dialog adds it, on the FX thread. */
    private fun addAccount(): Account {
        TestFx.start()
        TestDatabase.open()
        // Reset so the account list is read from the newly opened database; single() below expects
        // only the account added here.
        AccountManager.getInstance(bundle).reset()
        // The manager is made and installed on the FX thread, before the account is added.
        FxThread.runAndWait {
            manager = ContactManager(settings)
            ContactManager.setInstance(manager)
        }
        FxThread.runAndWait { AccountManager.addCardDAVAccount("test", "test", radicale.url + "test/", 1, false, settings, null) }
        return AccountManager.getInstance(bundle).accounts.single()
    }

    /** As Controller.onSyncContacts does it for the accounts set to sync contacts. */
    private fun syncContacts() {
        // Only CardDAV accounts set to sync contacts take part.
        for (synced in AccountManager.getInstance(bundle).accounts.filter { it.isSyncContacts && it.accountType == Account.AccountType.CARDDAV_CALENDAR }) {
            val sync = CardDavContactsSync(synced.username, synced.getPassword(UiUtils<Any>()), synced.url, synced.isIgnoreSSLHostProblems, settings, synced)
            // Local changes go up before the download, so the download returns both the server's
            // contact and the uploaded one.
            sync.uploadLocalChanges(ContactSyncChanges())
            sync.syncDownChanges(ContactSyncChanges())
        }
        // An empty FX task, so that FX work queued by the sync has run before the assertions.
        FxThread.runAndWait {}
    }

    @Test
    fun aCardDAVAccountsContactsSyncBothWays() {
        // Berta is on the server before the account exists, so only the download can bring her in.
        radicale.request("PUT", "test/contacts/berta.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:berta\r\nFN:Berta Brook\r\nN:Brook;Berta;;;\r\nEND:VCARD\r\n")
        val account = addAccount()
        FxThread.runAndWait {
            manager.saveContact(ContactDetails(Contact().apply {
                givenName = "Carl"; familyName = "Cole"; fullName = "Carl Cole"; title = fullName; needsUpload = true; generateDisplayName()
            }, null, null, null, null, null, null, null, null, null, null), account)
        }

        syncContacts()

        assertEquals(setOf("Berta Brook", "Carl Cole"), manager.contacts.map { it.displayName }.toSet())
        val onServer = radicale.request("GET", "test/contacts/").second
        // title is set to the full name, yet no TITLE property may reach the uploaded vCard.
        assertTrue(onServer.contains("FN:Carl Cole") && !onServer.contains("TITLE"), onServer)
    }

    /** A vCard 4.0 anniversary without a year has no full date; the address book is downloaded all the same. */
    @Test
    fun anAnniversaryWithoutYearDoesNotStopTheDownload() {
        radicale.request("PUT", "test/contacts/berta.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:berta\r\nFN:Berta Brook\r\nN:Brook;Berta;;;\r\nEND:VCARD\r\n")
        // "--0415" is a vCard 4.0 date with month and day only.
        radicale.request("PUT", "test/contacts/dora.vcf", "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:dora\r\nFN:Dora Dale\r\nN:Dale;Dora;;;\r\nANNIVERSARY:--0415\r\nEND:VCARD\r\n")
        addAccount()

        syncContacts()

        assertEquals(setOf("Berta Brook", "Dora Dale"), manager.contacts.map { it.displayName }.toSet())
    }
}
