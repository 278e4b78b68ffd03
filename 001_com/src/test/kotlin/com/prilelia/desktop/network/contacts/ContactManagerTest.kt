package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.contacts.ContactListView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.time.Month
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.util.ResourceBundle
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Contacts kept by the ContactManager the Controller creates, as the contact editor saves them. */
class ContactManagerTest {

    /**
     * Taken when the test class is made; tearDown closes it after every test.
     */
    private val db = Database.getInstance()
    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private lateinit var account: Account
    private lateinit var manager: ContactManager

    @BeforeEach
    fun setUp() {
        TestFx.start()
        TestDatabase.open()
        account = Account().apply {
            name = "Contacts"
            accountType = Account.AccountType.CARDDAV_CALENDAR
            isVisible = true
            isSyncContacts = true
        }
        db.save(account)
        // Reset so the AccountManager reads the account just saved.
        AccountManager.getInstance(bundle).reset()
        newManager()
    }

    /** As Controller.createContactSyncManager makes it, on the FX thread. */
    private fun newManager() = FxThread.runAndWait {
        manager = ContactManager(LayoutContext(bundle, null, null))
        ContactManager.setInstance(manager)
    }

    @AfterEach
    fun tearDown() = db.close()

    /** What the contact editor's onSave hands to the manager. */
    private fun details(contact: Contact, email: String, phone: String, town: String, group: ContactGroup) =
        ContactDetails(contact,
            listOf(ContactEmail().apply { address = email; rel = "http://schemas.google.com/g/2005#home" }),
            null, listOf(group), null, null,
            listOf(ContactPhoneNumber().apply { text = phone; rel = "http://schemas.google.com/g/2005#mobile" }),
            listOf(ContactStructuredPostalAddress().apply { street = "12 St James's Square"; city = town; postcode = "SW1Y 4JH"; country = "United Kingdom" }),
            null, null, null)

    /**
     * blockingFirst waits for the flow's first emission and returns that list as it stood then.
     */
    private fun listed(group: ContactGroup) = manager.getContactsInGroupFlow(group).blockingFirst().toList()

    /** The main window's Controller with the calendar data (and the accounts saved so far) that the program has at its start. */
    private fun mainWindow(): Controller {
        // Cleared so getInstance builds new calendar data, which sees the accounts saved so far,
        // such as the Exchange account below.
        CalendarDataManager.instance = null
        AccountManager.getInstance(bundle).reset()
        return TestFx.controller(bundle, CalendarDataManager.getInstance(bundle, null))
    }

    /** The contact's details view as the contacts list shows it, then its Edit button; @return the view's texts and the editor's nodes. */
    private fun showAndEdit(main: Controller, contact: Contact): Pair<List<String?>, List<Node>> {
        lateinit var shown: List<String?>
        lateinit var editor: List<Node>
        FxThread.runAndWait {
            val view = ContactDetailsView(contact, main.appContext)
            shown = TestFx.nodes(view.vboxScrollpane.content).filterIsInstance<Label>().map { it.text }
            view.buttonEdit.fire()
            // Exactly one showing Stage titled with the contact's display name must exist, or
            // single() fails.
            editor = TestFx.nodes(Window.getWindows().single { it.isShowing && (it as? Stage)?.title == contact.displayName }.scene.root)
        }
        return shown to editor
    }

    /** Presses the editor's Save. */
    private fun save(editor: List<Node>) = FxThread.runAndWait { editor.filterIsInstance<Button>().single { it.text == bundle.getString("save") }.fire() }

    @Test
    fun aContactIsAddedFoundInItsGroupEditedAndDeleted() {
        val group = ContactGroup().apply { fkAccount = account.pk; identifier = "Friends"; title = "Friends" }
        manager.groupCache.save(group)

        val contact = Contact().apply {
            givenName = "Ada"; familyName = "Lovelace"; fullName = "Ada Lovelace"; title = fullName
            birthday = "1815-12-10"; needsUpload = true
            generateDisplayName()
        }
        manager.saveContact(details(contact, "ada@example.org", "+44 20 7946 0000", "London", group), account)

        // Kept in the database: a new manager (as at the next start) lists it, with its details, in all contacts and its group
        newManager()
        // single(): after reloading, the contact must appear exactly once.
        val stored = listed(manager.allContactsGroup).single()
        assertEquals(listOf(stored), listed(group))
        assertEquals(listOf("Ada Lovelace", "1815-12-10", account.pk), listOf(stored.displayName, stored.birthday, stored.fkAccount))
        var loaded = ContactDetails.createLoaded(stored)
        assertEquals(listOf("ada@example.org"), loaded.emails!!.map { it.address })
        assertEquals(listOf("+44 20 7946 0000"), loaded.phoneNumbers!!.map { it.text })
        assertEquals(listOf("London"), loaded.postalAddresses!!.map { it.city })
        assertEquals(listOf("Friends"), loaded.groups!!.map { it.title })
        // The address is searched in a different case from the one stored, so the lookup must
        // ignore case.
        assertEquals("Ada Lovelace", manager.findContactByEmail("ADA@example.org")!!.contact.displayName)

        // Edited: the editor stores a new photo and saves the contact with its changed lists
        stored.birthday = "1815-12-11"
        // The photo goes in before the save, as the editor stores it.
        ContactManager.setContactImage(stored, byteArrayOf(1, 2, 3))
        manager.saveContact(details(stored, "ada@analytical.org", "+44 20 7946 0999", "Marylebone", group), account)
        loaded = ContactDetails.createLoaded(db.findByPk(stored.pk, Contact::class.java)!!)
        assertEquals("1815-12-11", loaded.contact.birthday)
        // "1=1" selects every row. Exactly one email must remain, so a save replaces the contact's
        // list instead of adding to it. The same holds for phones and addresses.
        assertEquals(listOf("ada@analytical.org"), db.selectWhere(ContactEmail::class.java, "1=1", null).map { it.address })
        assertEquals(listOf("+44 20 7946 0999"), db.selectWhere(ContactPhoneNumber::class.java, "1=1", null).map { it.text })
        assertEquals(listOf("Marylebone"), db.selectWhere(ContactStructuredPostalAddress::class.java, "1=1", null).map { it.city })
        // Saving again with the same group must not add a second link.
        assertEquals(1, db.selectWhere(ContactInGroup::class.java, "1=1", null).size)

        // Deleted: the sync takes it out of the manager's contacts once the server has it deleted
        FxThread.runAndWait { manager.contactCache.items.remove(stored) }
        assertTrue(listed(manager.allContactsGroup).isEmpty())
        assertEquals(listOf(0, 0, 0, 0, 0, 0), listOf(Contact::class.java, ContactEmail::class.java, ContactPhoneNumber::class.java,
            ContactStructuredPostalAddress::class.java, ContactInGroup::class.java, ContactImage::class.java).map { db.selectWhere(it, "1=1", null).size })

        // The account's removal takes its groups
        manager.removeAccountContacts(account, bundle)
        assertTrue(db.selectWhere(ContactGroup::class.java, "1=1", null).isEmpty())
    }

    @Test
    fun theContactsSearchNarrowsTheList() {
        for (name in listOf("Berta Brook", "Carl Cole")) {
            val contact = Contact().apply { fullName = name; title = name; needsUpload = true; generateDisplayName() }
            manager.saveContact(ContactDetails(contact, null, null, null, null, null, null, null, null, null, null), account)
        }
        lateinit var view: ContactListView
        FxThread.runAndWait { view = ContactListView(LayoutContext(bundle, null, null), NodeColorBinding()) }
        // The list needs a Scene before CSS and layout can create its cells.
        FxThread.runAndWait { Scene(view, 400.0, 600.0); view.comboBoxContactGroup.value = manager.allContactsGroup }
        // the names in the list's cells, as drawn
        fun shownFor(search: String): List<String> {
            var shown = emptyList<String>()
            FxThread.runAndWait { view.tfSearch.text = search }
            FxThread.runAndWait {
                // CSS and layout first, so the cells exist and hold their items when they are
                // looked up.
                view.applyCss()
                view.layout()
                // Empty cells have a null item, which mapNotNull drops.
                shown = view.listViewContacts.lookupAll(".list-cell").mapNotNull { (it as ListCell<*>).item as Contact? }.map { it.displayName }
            }
            return shown
        }
        // Sorted because the order of an unfiltered list is not asserted.
        assertEquals(listOf("Berta Brook", "Carl Cole"), shownFor("").sorted())
        // Lower-case "berta" must still match "Berta Brook".
        assertEquals(listOf("Berta Brook"), shownFor("berta"))
        assertEquals(emptyList<String>(), shownFor("zzz"))
    }

    /** A birthday without year on 29 February, as CardDAV and Google give it ("--02-29") and older versions stored it ("null-02-29"). */
    @Test
    fun aBirthdayWithoutYearOn29FebruaryIsShownAndEdited() {
        val main = mainWindow()
        // The new form and the older "null-02-29" form must both be shown, edited and saved back
        // unchanged.
        for (birthday in listOf("--02-29", "null-02-29")) {
            val contact = Contact().apply { givenName = "Dora"; familyName = "Dale"; fullName = "Dora Dale"; title = fullName; this.birthday = birthday; generateDisplayName() }
            manager.saveContact(ContactDetails(contact, null, null, null, null, null, null, null, null, null, null), account)

            val (shown, editor) = showAndEdit(main, contact)
            // The value sits in the label after the "birthday" label, as month name and day, for
            // example "February 29" in an English locale.
            assertEquals(MonthDay.of(2, 29).format(DateTimeFormatter.ofPattern("MMMM dd")), shown[shown.indexOf(bundle.getString("birthday")) + 1], birthday)
            // February 29 needs a leap year in the DatePicker; the month must still be February.
            assertEquals(Month.FEBRUARY, editor.filterIsInstance<DatePicker>().single().value.month, birthday)
            save(editor)
            // The save must keep the stored form as it was.
            assertEquals(birthday, db.findByPk(contact.pk, Contact::class.java)!!.birthday)
        }
    }

    /**
     * A contact named only by its full name (a vCard with FN and no N) with an anniversary, edited in the editor of its
     * account (CardDAV, Exchange): the anniversary's date is cleared, then saved.
     */
    @Test
    fun theEditorKeepsAFullNameAloneAndClearsAnEventsDate() {
        val exchange = Account().apply { name = "Exchange"; accountType = Account.AccountType.EXCHANGE_EWS_CALENDAR; isVisible = true; isSyncContacts = true }
        db.save(exchange)
        val main = mainWindow()
        // The same steps run once in the CardDAV account's editor and once in the Exchange
        // account's.
        for (owner in listOf(account, exchange)) {
            val contact = Contact().apply { fullName = "Ada Lovelace"; generateDisplayName() }
            manager.saveContact(ContactDetails(contact, null, listOf(ContactEvent().apply { rel = "anniversary"; whenEvent = "2001-04-15" }),
                null, null, null, null, null, null, null, null), owner)

            val editor = showAndEdit(main, contact).second
            // The anniversary's picker is the one whose prompt is the bundle's "when" text; its
            // date is cleared.
            FxThread.runAndWait { editor.filterIsInstance<DatePicker>().single { it.promptText == bundle.getString("when") }.value = null }
            save(editor)

            val saved = ContactDetails.createLoaded(db.findByPk(contact.pk, Contact::class.java)!!)
            // With no given or family name, the full name must survive the save and also serve as
            // the display name.
            assertEquals(listOf("Ada Lovelace", "Ada Lovelace"), listOf(saved.contact.fullName, saved.contact.displayName), owner.name)
            // The event is kept with a null date, not dropped.
            assertEquals(listOf(null), saved.events!!.map { it.whenEvent }, owner.name)
        }
    }
}
