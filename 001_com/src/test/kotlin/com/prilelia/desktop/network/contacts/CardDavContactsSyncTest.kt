package com.prilelia.desktop.network.contacts

import app.content.UiUtils
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.ResourceBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * A contact written to vCard (VCardConverter) as the CardDAV upload of Controller.onSyncContacts sends it, and read
 * back from the address book by the re-download that follows, against a CardDAV address book on loopback.
 */
class CardDavContactsSyncTest {

    /**
     * The instance is taken when the test class is made; tearDown closes it.
     */
    private val db = Database.getInstance()
    private val bundle = ResourceBundle.getBundle("bundles.lang")
    /**
     * Port 0 picks a free loopback port; the account URL reads it from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * vCards keyed by request path, which is also the href a REPORT asks for. LinkedHashMap keeps
     * the upload order.
     */
    private val cards = LinkedHashMap<String, String>()

    @BeforeEach
    fun setUp() {
        TestFx.start()
        TestDatabase.open()
        // One context at "/" answers every path; serve tells requests apart by method and body.
        server.createContext("/") { serve(it) }
        server.start()
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
        db.close()
    }

    /** Discovery (principal, home set, address books), PUT of a vCard and the addressbook-multiget REPORT. */
    private fun serve(exchange: HttpExchange) {
        // The request body is read in full before any response is sent.
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.path
        val prop = when {
            // A response length of -1 sends 201 with no body. The exchange is closed and serve
            // returns before the multistatus is built.
            exchange.requestMethod == "PUT" -> {
                cards[path] = body
                exchange.sendResponseHeaders(201, -1)
                exchange.close()
                return
            }
            // Only hrefs written with the "d:" prefix are found, and hrefs with no stored card are
            // skipped. "&" is escaped first, so the "&lt;" and "&gt;" added after it are not
            // escaped again.
            exchange.requestMethod == "REPORT" -> Regex("<d:href>([^<]*)</d:href>").findAll(body).map { it.groupValues[1] }
                .filter { cards.containsKey(it) }.joinToString("") { href ->
                    val vcard = cards[href]!!.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    // The ETag is "etag-" plus the href in quotes. The test's ETag assertions
                    // therefore also show that the contact's identifier is its href.
                    response(href, "<d:getetag>\"etag-$href\"</d:getetag><card:address-data>$vcard</card:address-data>")
                }
            // Checked before the home set, so a body naming both properties gets the principal
            // answer.
            body.contains("current-user-principal") -> response(path, "<d:current-user-principal><d:href>/dav/ada/</d:href></d:current-user-principal>")
            // The home set is the principal's own path.
            body.contains("addressbook-home-set") -> response(path, "<card:addressbook-home-set><d:href>/dav/ada/</d:href></card:addressbook-home-set>")
            else -> response(path, "<d:resourcetype><d:collection/></d:resourcetype>") +
                response("/dav/ada/book/", "<d:resourcetype><d:collection/><card:addressbook/></d:resourcetype><d:displayname>Book</d:displayname>")
        }
        // 207 Multi-Status. The d and card prefixes here must match the ones used in the prop
        // fragments.
        val answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\" " +
            "xmlns:card=\"urn:ietf:params:xml:ns:carddav\">$prop</d:multistatus>").toByteArray()
        exchange.sendResponseHeaders(207, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }

    private fun response(href: String, prop: String) =
        "<d:response><d:href>$href</d:href><d:propstat><d:prop>$prop</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"

    @Test
    fun aContactIsWrittenToVCardUploadedAndReadBackWithItsFields() {
        val account = Account().apply {
            name = "CardDAV"
            accountType = Account.AccountType.CARDDAV_CALENDAR
            // Only /dav/ is given; discovery leads to the principal and home set /dav/ada/, then
            // to the address book /dav/ada/book/.
            url = "http://127.0.0.1:${server.address.port}/dav/"
            username = "ada"
            setPassword(UiUtils<Any>(), "secret")
            isVisible = true
            isSyncContacts = true
        }
        db.save(account)
        // Reset so the AccountManager reads the account just saved.
        AccountManager.getInstance(bundle).reset()
        val settings = LayoutContext(bundle, null, null)
        lateinit var manager: ContactManager
        FxThread.runAndWait {
            manager = ContactManager(settings)
            ContactManager.setInstance(manager)
        }
        val group = ContactGroup().apply { fkAccount = account.pk; identifier = "Friends"; title = "Friends" }
        // The group is saved first, so it has the pk that the contact's group list and the final
        // assertion use.
        manager.groupCache.save(group)

        val ada = Contact().apply {
            givenName = "Ada"; familyName = "Lovelace"; fullName = "Ada Lovelace"; title = fullName
            birthday = "1815-12-10"; content = "Notes on the engine"; needsUpload = true
            generateDisplayName()
        }
        manager.saveContact(ContactDetails(ada,
            listOf(ContactEmail().apply { address = "ada@example.org"; rel = "http://schemas.google.com/g/2005#work" }),
            null, listOf(group), null,
            listOf(ContactOrganization().apply { orgName = "Analytical Engine Ltd" }),
            listOf(ContactPhoneNumber().apply { text = "+44 20 7946 0000"; rel = "http://schemas.google.com/g/2005#mobile" }),
            listOf(ContactStructuredPostalAddress().apply {
                street = "12 St James's Square"; city = "London"; postcode = "SW1Y 4JH"; region = "Greater London"; country = "United Kingdom"
            }),
            null, listOf(ContactWebsite().apply { href = "https://example.org/ada" }), null), account)
        // A birthday without year, as CardDAV servers and Google give it
        val babbage = Contact().apply { fullName = "Charles Babbage"; title = fullName; birthday = "--12-26"; needsUpload = true; generateDisplayName() }
        manager.saveContact(ContactDetails(babbage, emptyList(), null, emptyList(), null, null, null, null, null, null, null), account)

        // As Controller.onSyncContacts runs it
        CardDavContactsSync(account.username, account.getPassword(UiUtils<Any>()), account.url,
            account.isIgnoreSSLHostProblems, settings, account).uploadLocalChanges(ContactSyncChanges())
        // An empty FX task, so that what the upload queued on the FX thread has run before reading
        // the contacts.
        FxThread.runAndWait {}

        // One stored vCard per contact.
        assertEquals(2, cards.size)
        // The contacts now hold what was read back from the address book (its ETag tells)
        val stored = manager.contacts.associateBy { it.fullName }
        assertEquals(setOf("Ada Lovelace", "Charles Babbage"), stored.keys)
        // createLoaded reads the contact's lists (emails, phones, addresses, groups) from the
        // database.
        val read = ContactDetails.createLoaded(stored["Ada Lovelace"]!!)
        val contact = read.contact
        assertEquals("\"etag-${contact.identifier}\"", contact.etag)
        assertEquals(listOf("Ada", "Lovelace", "Ada Lovelace", "1815-12-10", "Notes on the engine"),
            listOf(contact.givenName, contact.familyName, contact.displayName, contact.birthday, contact.content))
        assertEquals(listOf("ada@example.org" to "http://schemas.google.com/g/2005#work"), read.emails!!.map { it.address to it.rel })
        assertEquals(listOf("+44 20 7946 0000" to "http://schemas.google.com/g/2005#mobile"), read.phoneNumbers!!.map { it.text to it.rel })
        assertEquals(listOf(listOf("12 St James's Square", "London", "SW1Y 4JH", "Greater London", "United Kingdom")),
            read.postalAddresses!!.map { listOf(it.street, it.city, it.postcode, it.region, it.country) })
        assertEquals(listOf("Analytical Engine Ltd"), read.organizations!!.map { it.orgName })
        assertEquals(listOf("https://example.org/ada"), read.websites!!.map { it.href })
        // The group read back is the same row, the same pk, and not a new group.
        assertEquals(listOf(group.pk), read.groups!!.map { it.pk })
        assertEquals("\"etag-${stored["Charles Babbage"]!!.identifier}\"", stored["Charles Babbage"]!!.etag)
        // The year-less form is stored exactly as the address book sent it.
        assertEquals("--12-26", stored["Charles Babbage"]!!.birthday)
    }
}
