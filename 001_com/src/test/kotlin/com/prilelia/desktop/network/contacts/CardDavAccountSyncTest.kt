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

    private val radicale = Radicale()

    @AfterEach
    fun tearDown() {
        radicale.close()
        Database.getInstance().close3()
    }

    @Test
    fun aCardDAVAccountsContactsSyncBothWays() {
        TestFx.start()
        TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val settings = LayoutContext(bundle, null, null)
        AccountManager.getInstance(bundle).reset()
        lateinit var manager: ContactManager
        FxThread.runAndWait {
            manager = ContactManager(settings)
            ContactManager.setInstance(manager)
        }
        radicale.request("PUT", "test/contacts/berta.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:berta\r\nFN:Berta Brook\r\nN:Brook;Berta;;;\r\nEND:VCARD\r\n")
        // as the account dialog adds it, on the FX thread
        FxThread.runAndWait { AccountManager.addCardDAVAccount("test", "test", radicale.url + "test/", 1, false, settings, null) }
        val account = AccountManager.getInstance(bundle).accounts.single()
        FxThread.runAndWait {
            manager.saveContact(ContactDetails(Contact().apply {
                givenName = "Carl"; familyName = "Cole"; fullName = "Carl Cole"; title = fullName; needsUpload = true; generateDisplayName()
            }, null, null, null, null, null, null, null, null, null, null), account)
        }

        // as Controller.onSyncContacts does it for the accounts set to sync contacts
        for (synced in AccountManager.getInstance(bundle).accounts.filter { it.isSyncContacts && it.accountType == Account.AccountType.CARDDAV_CALENDAR }) {
            val sync = CardDavContactsSync(synced.username, synced.getPassword(UiUtils<Any>()), synced.url, synced.isIgnoreSSLHostProblems, settings, synced)
            sync.uploadLocalChanges(ContactSyncChanges())
            sync.syncDownChanges(ContactSyncChanges())
        }
        FxThread.runAndWait {}

        assertEquals(setOf("Berta Brook", "Carl Cole"), manager.contacts.map { it.displayName }.toSet())
        val onServer = radicale.request("GET", "test/contacts/").second
        assertTrue(onServer.contains("FN:Carl Cole") && !onServer.contains("TITLE"), onServer)
    }
}
