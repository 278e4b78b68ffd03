/*
 * Keeps one account's contacts in step with a CardDAV server. Downloading starts in
 * syncDownChanges: fetchAddressbooks finds the address books with three PROPFIND requests, and
 * fetchEtags lists each card's href and ETag. ListSyncer compares that list with the local
 * contacts, fetchVcards pulls changed cards in batched multiget REPORTs, and convertToContacts
 * turns the ez-vcard objects into ContactDetails that ContactManager saves. Uploading starts in
 * uploadLocalChanges, which sends each contact flagged needsUpload through uploadContact as a PUT
 * or DELETE and then downloads it again. Network and database calls run on the calling thread,
 * while changes to the UI caches are posted to the JavaFX thread.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.http.AuthenticatedHttpClient
import com.prilelia.common.http.HttpStatusException
import com.prilelia.desktop.controller.WebDavClient
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.network.BasicAuthRequestBuilder
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.ContactWithImages
import com.prilelia.desktop.view.modularlayout.LayoutContext

import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.parameter.ImppType
import ezvcard.property.Uid

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.logging.Logger
import javafx.application.Platform

import javax.xml.bind.JAXBException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

import okhttp3.MediaType
import okhttp3.RequestBody

import org.w3c.dom.Document
import org.w3c.dom.NodeList

/**
 * Holds the credentials and endpoint for one account. Every request is built from the constructor
 * url and the account url. syncDownChanges, convertToContacts and the upload paths dereference
 * account with !!, so they throw if it is null. uploadLocalChanges does nothing when account is
 * null.
 */
class CardDavContactsSync(private val username: String,
                          private val password: String,
                          private val url: String,
                          private val trustAll: Boolean,
                          private val programSettings: LayoutContext,
                          private val account: Account?
                          ) {

    /**
     * Builds a map of this account's groups keyed by identifier, then uploads every stored contact
     * of the account whose needsUpload column is TRUE, one at a time in query order. The changes
     * flag becomes true only when at least one row was found, so the two cache reloads are skipped
     * when nothing was pending.
     */
    fun uploadLocalChanges(contactsSyncedChanges: ContactSyncChanges): Unit {
        val a = account
        var changes = false

        if (a != null) {
            val contactManager = ContactManager.getInstance()!!
            val dbGroups = contactManager.groupCache.items
            // Only groups whose fkAccount equals this account's pk go in. If two such groups share
            // an identifier, the one met later in the cache replaces the earlier one.
            val groupsByIdentifier = mutableMapOf<String, ContactGroup>()
            dbGroups.forEach {
                if (it.fkAccount == a.pk) {
                    groupsByIdentifier.set(it.getIdentifier(), it)
                }
            }

            // The account pk is bound to the ? placeholder, not spliced into the SQL text.
            val notSynced = Database.getInstance().selectWhereArgs(
                Contact::class.java,
                "needsUpload=TRUE AND fkAccount=?", a.pk)
            notSynced.forEach {

                changes = true
                // uploadContact and VCardConverter work on the detail object, so each database row
                // is wrapped in ContactDetails first.
                val cd = ContactDetails.createLoaded(it)
                this.uploadContact(cd, groupsByIdentifier)
            }
        }

        if (changes) {
            // Both reloads run inside FxThread.runAndWait, and only after every pending contact
            // has gone through uploadContact.
            FxThread.runAndWait {
                ContactManager.getInstance()!!.contactCache.contactDatabaseObjectsCache.reload()
                ContactManager.getInstance()!!.contactGroupLinks.cache.reload()
            }
        }
    }

    private val baseUrl: String by lazy {
        val uri = URI.create(url)
        uri.scheme + "://" + uri.authority
    }

    /**
     * One instance is shared by every XPath from createXPath. The DAV:, card: and CS: prefixes in
     * the expressions below must resolve through it.
     */
    private val namespaceContext = DavNamespaceContext()

    /**
     * The client class is chosen from the host of baseUrl, not from the url argument. Hosts ending
     * in ".icloud.com" get BasicAuthRequestBuilder, and every other host gets
     * AuthenticatedHttpClient. The url argument is the full target of the single request.
     */
    private fun createConnection(url: String,
                                 trustAll: Boolean,
                                 username: String,
                                 password: String): WebDavClient {
        val host = URL(this.baseUrl).host
        return if (host.endsWith(".icloud.com")) {
            BasicAuthRequestBuilder(url, trustAll, username, password)
        } else {
            AuthenticatedHttpClient(url, trustAll, username, password)
        }
    }

    /**
     * Same scheme-plus-authority form as baseUrl, but taken from the account's url. It turns
     * server-relative contact identifiers into absolute request URLs, and it throws if account is
     * null.
     */
    private fun getServerOrigin(): String {
        val uri = URI.create(this.account!!.url)
        return uri.scheme + "://" + uri.authority
    }

    /**
     * Handles one contact by its state. A live contact without an identifier is created; a live
     * one with an identifier has its server copy fetched, overwritten from local fields and PUT
     * back; a deleted one gets an HTTP DELETE. Created and updated contacts are then fetched again
     * and saved. IOException is shown in an error dialog, while JAXBException is only printed.
     */
    private fun uploadContact(contactWithSubobjects: ContactDetails,
                              mapFolderIdToContactGroup: Map<String, ContactGroup>) {
        val l = Logger.getGlobal()
        l.info("Uploading CalDAV contact ${contactWithSubobjects.contact.identifier}")

        try {
            // The address book list is fetched again for every uploaded contact, and only the
            // first book is used.
            val collections = this.fetchAddressbooks()
            // When the server lists no address book, the method returns with needsUpload still
            // set, so the contact is picked up again by the next uploadLocalChanges.
            val addressbookInfo = collections.firstOrNull() ?: return

            if (!contactWithSubobjects.contact.deleted) {
                if (contactWithSubobjects.contact.identifier == null) {
                    // create

                    Logger.getGlobal().info("Creating CalDAV contact")

                    // The identifier is the address book href plus the current milliseconds plus
                    // ".vcf". For example, href "/ab/" at millisecond 123 gives "/ab/123.vcf". It
                    // stays server-relative and is made absolute later with getServerOrigin.
                    contactWithSubobjects.contact.identifier = addressbookInfo.url + System.currentTimeMillis() + ".vcf"

                    this.createContact(contactWithSubobjects, this.account)
                } else {
                    // update

                    Logger.getGlobal().info("Changing CalDAV contact")

                    try {
                        // A single entry with no ETag, so the multiget below asks only for this
                        // contact's href.
                        val entries = listOf(
                            ContactEtag(contactWithSubobjects.contact.identifier, null)).asSequence()

                        val vcards = this.fetchVcards(addressbookInfo, entries)
                        // Local fields are written onto the card parsed from the server copy, not
                        // onto a new VCard as createContact does. Only the first card in each
                        // address-data is used.
                        vcards.forEach { cardVcf ->
                            val card = Ezvcard.parse(cardVcf.addressData).first()

                            VCardConverter.writeVCard(contactWithSubobjects, card)

                            // The PUT target is the server origin of account.url joined with the
                            // stored server-relative identifier.
                            val connection = createConnection(this.getServerOrigin() + 
                                                              contactWithSubobjects.contact.identifier,
                                                              this.trustAll, 
                                                              this.username, 
                                                              this.password)

                            val mediaType = MediaType.parse("text/vcard; charset=utf-8");
                            // The card is sent as vCard 3.0, although fetchVcards asks the server
                            // for version 4.0 data.
                            val requestBody = RequestBody.create(mediaType, Ezvcard
                                .write(card).version(VCardVersion.V3_0).go())

                            connection.put(requestBody)
                            // needsUpload is cleared only after put returns without throwing. The
                            // cleared flag is then handed to saveContact along with the rest of
                            // the contact.
                            contactWithSubobjects.contact.needsUpload = false

                            val contactManager = ContactManager.getInstance()!!
                            contactManager.saveContact(contactWithSubobjects, this.account!!)
                        }
                    } catch (e: HttpStatusException) {
                        e.printStackTrace()
                        // On 404 the contact is sent again through createContact under the same
                        // identifier with a new random UID. Any other status only shows a dialog,
                        // and needsUpload stays set for a later attempt.
                        if (e.statusCode == 404) {
                            // Not found on the server: create it again
                            this.createContact(contactWithSubobjects, this.account)
                        } else {
                            DialogUtils.showError(e)
                        }
                    }
                }

                // The contact is requested again by its identifier. Each returned card is
                // converted and saved on the JavaFX thread by refreshContact, so the stored ETag
                // and fields match what the server now holds.
                Logger.getGlobal().info("Downloading uploaded CalDAV contact")

                // re-download

                Sequence<ContactEtag> {
                    listOf(ContactEtag(contactWithSubobjects.contact.identifier, null)).iterator()
                }.let { seq ->
                    this.fetchVcards(addressbookInfo, seq).forEach { cardVcf ->
                        Platform.runLater {
                            refreshContact(this, cardVcf)
                        }
                    }
                }

            } else {
                // delete

                Logger.getGlobal().info("Deleting CalDAV contact")

                // The DELETE goes to the same absolute URL form as the PUT in the update branch.
                val connection = createConnection(this.getServerOrigin() +
                                                  contactWithSubobjects.contact.identifier,
                                                  this.trustAll, 
                                                  this.username, 
                                                  this.password)

                connection.delete()

                // Now remove it from the local array.
                Platform.runLater {
                    // The removal from the cache list runs later on the JavaFX thread, after
                    // uploadContact has already returned.
                    ContactManager.getInstance()!!.contactCache.items.remove(contactWithSubobjects.contact)
                }
            }

        } catch (e: IOException) {
            // An IOException from fetching address books, PUT, DELETE or the download that follows
            // ends in an error dialog, and the contact keeps whatever needsUpload state it had
            // reached.
            e.printStackTrace()
            DialogUtils.showError("Upload contact", e)
        } catch (e: JAXBException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new card with a random UID, fills it from local fields and PUTs it as vCard 3.0
     * without a PRODID property. contact.identifier must already hold the server-relative path.
     * The save runs later on the JavaFX thread, and account must be non-null by then or the !! in
     * pushContactWithAccount throws.
     */
    private fun createContact(contactWithSubobjects: com.prilelia.desktop.view.contacts.ContactDetails,
                      account: Account?) {
        val card = VCard()
        card.setUid(Uid.random())

        VCardConverter.writeVCard(contactWithSubobjects, card)

        val connection = createConnection(this.getServerOrigin() + contactWithSubobjects.contact.identifier,
                                          this.trustAll, 
                                          this.username, 
                                          this.password)

        val mediaType = MediaType.parse("text/vcard; charset=utf-8")
        val requestBody = RequestBody.create(mediaType, Ezvcard.write(card).prodId(false)
            .version(VCardVersion.V3_0).go())

        connection.put(requestBody)
        contactWithSubobjects.contact.needsUpload = false

        Platform.runLater {
            pushContactWithAccount(contactWithSubobjects, account)
        }
    }

    /**
     * Compares the server's href/ETag list with this account's local contacts. New and changed
     * cards are downloaded and saved on the calling thread, and contacts gone from the server are
     * dropped from the cache on the JavaFX thread. contactsSyncedChanges.downloadedContacts is set
     * to true whenever anything was saved or removed.
     */
    fun syncDownChanges(contactsSyncedChanges: ContactSyncChanges) {

        val contacts = ContactManager.getInstance()!!.contacts
        // The filter dereferences account with !!, so a sync with a null account throws here,
        // before any request is sent.
        val existingContacts = contacts.filter { it.fkAccount == this.account!!.pk }

        val collections = this.fetchAddressbooks()
        val serverEtags = this.fetchEtags(collections)

        // Download updates
        val mapRemoteToDb = mutableMapOf<ContactEtag, Contact>()
        // Local entries pair each contact's stored identifier, used as href, with its stored ETag.
        // The same instances become the keys of mapRemoteToDb, which the removed loop uses to find
        // the contacts.
        val localEtags = mutableListOf<ContactEtag>()
        existingContacts.forEach {
            val e = ContactEtag(it.identifier, it.etag)
            mapRemoteToDb[e] = it
            localEtags.add(e)
        }

        val added = mutableListOf<ContactEtag>()
        val removed = mutableListOf<ContactEtag>()
        val updated = mutableListOf<ContactEtag>()
        // matches compares hrefs only, so the server and local entries for one card pair up even
        // when their ETags differ. Which pairs count as updated is decided inside ListSyncer, and
        // only the first argument of each updated pair is kept.
        ListSyncer.syncLists(serverEtags, localEtags, object : ListSyncCallback<ContactEtag, ContactEtag> {
            override fun onAdded(item: ContactEtag) {
                added.add(item)
            }

            override fun onRemoved(item: ContactEtag) {
                removed.add(item)
            }

            override fun onUpdated(a: ContactEtag, b: ContactEtag) {
                updated.add(a)
            }

            override fun matches(a: ContactEtag, b: ContactEtag): Boolean {
                return a.href == b.href
            }

        })

        // Each collection is asked only for hrefs that start with its own url, so every multiget
        // goes to the book that lists those cards. An href outside every collection url is never
        // fetched.
        collections.forEach { collection ->
            val result = this.fetchVcards(collection,
                (added + updated).asSequence()
                    .filter { it.href.startsWith(collection.url) })
            this.convertToContacts(result).forEach {
                ContactManager.getInstance()!!.saveContact(it.contactWithSubobjects, this.account!!)
                contactsSyncedChanges.downloadedContacts = true // indicate to refresh UI for any changes

                // Images are saved after saveContact has run, so they take the contact's pk as it
                // stands at that point.
                it.images.forEach { i ->
                    i.fkContact = it.contactWithSubobjects.contact.pk
                    Database.getInstance().save(i)
                }
            }
        }

        removed.forEach {
            val contact = mapRemoteToDb[it]
            Platform.runLater { ContactManager.getInstance()!!.contactCache.items.remove(contact) }
            contactsSyncedChanges.downloadedContacts = true // indicate to refresh UI for any changes
        }
    }

    /**
     * Runs the CardDAV discovery chain: the principal, then the address book home set, then that
     * set's children. Each step reads its href from the response before the next request. If any
     * PROPFIND returns null, the failure is logged and the books found so far, which is none, are
     * returned.
     */
    fun fetchAddressbooks(): List<DavCollectionInfo> {
        val result = mutableListOf<DavCollectionInfo>()

        var normalizedPath: String
        run {
            // Only the path of the url is used, with a trailing slash added when missing. For
            // example, "/dav" becomes "/dav/", while "/dav/" is kept as it is.
            val path = URL(url).path
            normalizedPath = if (path.endsWith("/")) {
                path
            } else {
                path + "/"
            }
        }

        // 1. Discover principal path
        val principalRequest = this.sendPropfind(normalizedPath, "<d:current-user-principal />", 0)
        if (principalRequest == null) {
            Logger.getGlobal().severe("current-user-principal failed")
            return result
        }
        // Evaluating to STRING returns the text of the first matching node, or an empty string
        // when none matches. An empty result makes the next sendPropfind target baseUrl itself.
        val principalXml = parseXml(principalRequest)
        val principalPath = this.createXPath()
            .compile("/DAV:multistatus/DAV:response/DAV:propstat/DAV:prop/DAV:current-user-principal/DAV:href/text()")
            .evaluate(principalXml, XPathConstants.STRING) as String

        // 2. Discover addressbook home set
        val addressbookHomeSet = this.sendPropfind(principalPath, "<card:addressbook-home-set />", 0)
        if (addressbookHomeSet == null) {
            Logger.getGlobal().severe("addressbook-home-set failed")
            return result
        }
        val addressbookHomeXml = parseXml(addressbookHomeSet)
        val abHomeSetPath = this.createXPath()
            .compile("/DAV:multistatus/DAV:response/DAV:propstat/DAV:prop/card:addressbook-home-set/DAV:href/text()")
            .evaluate(addressbookHomeXml, XPathConstants.STRING) as String

        // 3. Get list of addressbooks.
        val addressBooks = this.sendPropfind(abHomeSetPath, "<d:resourcetype /><d:displayname /><CS:getctag />", 1)
        if (addressBooks == null) {
            Logger.getGlobal().severe("addressbooks failed")
            return result
        }
        val addressbooksXml = parseXml(addressBooks)
        val addressbookResponses = this.createXPath()
            .compile("/DAV:multistatus/DAV:response")
            .evaluate(addressbooksXml, XPathConstants.NODESET) as NodeList

        // A Depth 1 PROPFIND answers for the home set and each child. A response is kept only if
        // its resourcetype has a child whose local name is "addressbook", so the home set is
        // dropped unless it is itself an address book.
        for (i in 0 until addressbookResponses.length) {
            val ab = addressbookResponses.item(i)
            val href = this.createXPath().compile("./DAV:href/text()").evaluate(ab, XPathConstants.STRING) as String
            val displayName = this.createXPath()
                .compile("./DAV:propstat/DAV:prop/DAV:displayname/text()")
                .evaluate(ab, XPathConstants.STRING) as String
            val ctag =
                this.createXPath().compile("./DAV:propstat/DAV:prop/CS:getctag/text()")
                    .evaluate(ab, XPathConstants.STRING) as String

            val resourcetype = this.createXPath()
                .compile("./DAV:propstat/DAV:prop/DAV:resourcetype").evaluate(ab, XPathConstants.NODESET) as NodeList
            // The child nodes of the first resourcetype element are inspected, and localName is
            // read only because parseXml is namespace aware.
            val resourcetypeList = resourcetype.item(0).childNodes
            val names = 0.until(resourcetypeList.length).map { resourcetypeList.item(it).localName }

            if (names.contains("addressbook")) {
                result.add(DavCollectionInfo(href, displayName, ctag))
            }
        }

        return result
    }

    private fun sendPropfind(path: String, props: String, depth: Int): String? {

        var requestUrl = path
        if (!requestUrl.startsWith("https://")) {
            requestUrl = this.baseUrl + path
        }

        return this.createConnection(
            requestUrl, this.trustAll, this.username, this.password)
            .addHeader("Depth", depth.toString())
            .addHeader("User-Agent", "CG/1.0")
            .propfind("application/xml; charset=utf-8",
                "<d:propfind xmlns:d=\"DAV:\" xmlns:card=\"urn:ietf:params:xml:ns:carddav\" " +
                        "xmlns:CS=\"http://calendarserver.org/ns/\"><d:prop>$props" +
                        "</d:prop></d:propfind>")
    }

    /**
     * Builds a new XPath on each call and attaches the shared namespace context. Without that
     * context, compiling the prefixed expressions would fail.
     */
    private fun createXPath(): XPath {
        val xpath = XPathFactory.newInstance().newXPath()
        xpath.namespaceContext = this.namespaceContext
        return xpath
    }

    /**
     * Sends one Depth 1 getetag PROPFIND per collection and collects an entry for each response
     * whose href starts with the collection url. The collection url is stored as the entry's third
     * argument. A collection whose PROPFIND returns null is skipped without notice.
     */
    private fun fetchEtags(urls: List<DavCollectionInfo>): List<ContactEtag> {
        val result = mutableListOf<ContactEtag>()

        urls.forEach {
            val xml = this.sendPropfind(it.url,
                "<d:getetag />", 1)
            if (xml != null) {
                val d = parseXml(xml)
                val xpath = this.createXPath()
                val responses = xpath.compile("/DAV:multistatus/DAV:response")
                    .evaluate(d, XPathConstants.NODESET) as NodeList

                // The compiled expressions are reused for every response node. evaluate(node)
                // without a return type yields the text as a String, and it is empty when the
                // element is missing.
                val xpHref = xpath.compile("./DAV:href/text()")
                val xpEtag = xpath.compile("./DAV:propstat/DAV:prop/DAV:getetag/text()")

                for (i in 0 until responses.length) {
                    val node = responses.item(i)
                    val href = xpHref.evaluate(node)
                    val etag = xpEtag.evaluate(node)

                    if (href.startsWith(it.url)) {
                        result.add(ContactEtag(href, etag, it.url))
                    }
                }
            }
        }

        return result
    }

    /**
     * Drains the sequence in batches of at most 50 hrefs, one addressbook-multiget REPORT per
     * batch. For example, 120 entries give three requests with 50, 50 and 20 hrefs, and an empty
     * sequence sends none and returns an empty list. Batch results are appended in the order the
     * server lists them.
     */
    private fun fetchVcards(path: DavCollectionInfo, entryList: Sequence<ContactEtag>): List<ContactVcard> {
        val result = mutableListOf<ContactVcard>()

        val i = entryList.iterator()
        while (i.hasNext()) {
            val xpath = this.createXPath()
            val xpResponse = xpath.compile("/DAV:multistatus/DAV:response")
            val xpHref = xpath.compile("./DAV:href/text()")
            val xpEtag = xpath.compile("./DAV:propstat/DAV:prop/DAV:getetag/text()")
            val xpAddressData = xpath.compile("./DAV:propstat/DAV:prop/card:address-data")

            val documentFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentFactory.newDocumentBuilder()
            val report = documentBuilder.newDocument()

            // Top node (adressbook-multiget).
            val addressbookMultiget = report.createElementNS("urn:ietf:params:xml:ns:carddav", "card:addressbook-multiget")
            // The xmlns declarations are set as explicit attributes, so the serialized request
            // carries the d and card prefix bindings.
            addressbookMultiget.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "DAV:")
            addressbookMultiget.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:card", "urn:ietf:params:xml:ns:carddav")

            // prop
            val prop = report.createElementNS("DAV:", "d:prop")
            prop.appendChild(report.createElementNS("DAV:", "d:getetag"))
            val addressData = report.createElementNS("urn:ietf:params:xml:ns:carddav", "card:address-data")
            addressData.setAttribute("content-type", "text/vcard")
            // Asks the server to return each card as vCard 4.0 text.
            addressData.setAttribute("version", "4.0")
            prop.appendChild(addressData)
            addressbookMultiget.appendChild(prop)

            // Add up to 50 URLs in each query
            for (i1 in 0 until 50) {
                if (i.hasNext()) {
                    val e = i.next()

                    val href = report.createElementNS("DAV:", "d:href")
                    href.appendChild(report.createTextNode(e.href))
                    addressbookMultiget.appendChild(href)
                }
            }

            report.appendChild(addressbookMultiget)
            val trans = TransformerFactory.newInstance().newTransformer()
            val requestStringWriter = java.io.StringWriter()
            trans.transform(javax.xml.transform.dom.DOMSource(report), javax.xml.transform.stream.StreamResult(requestStringWriter))
            val requestString = requestStringWriter.buffer.toString()

            try {

                // The collection href is treated as server-relative, since baseUrl is joined to it
                // directly.
                val xml = this.createConnection(
                    this.baseUrl + path.url, this.trustAll, this.username, this.password)
                    .report("application/xml; charset=utf-8",
                        requestString)

                if (xml != null) {
                    // U+0013 is a control character that XML 1.0 does not allow, so it is replaced
                    // with '?' before parsing.
                    val responseXml = parseXml(xml.replace('\u0013','?'))
                    val responses = xpResponse.evaluate(responseXml, XPathConstants.NODESET) as NodeList

                    for (j in 0 until responses.length) {
                        val node = responses.item(j)
                        val href = xpHref.evaluate(node)
                        val etag = xpEtag.evaluate(node)
                        // address-data is read as the element's text content, which is the raw
                        // vCard string later passed to Ezvcard.parse.
                        val addressData1 = xpAddressData.evaluate(node)

                        result.add(ContactVcard(href, etag, addressData1))
                    }
                }
            } catch (e: HttpStatusException) {
                // Both exception kinds are logged with the full request body and then rethrown.
                // The caller therefore sees the same error, such as the 404 that uploadContact
                // handles.
                Logger.getGlobal().warning(e.message + ": " + requestString)
                throw e
            } catch (e: com.prilelia.desktop.foundation.BadRequestException) {
                Logger.getGlobal().warning("Bad Request: $requestString")
                throw e
            }
        }

        return result
    }

    /**
     * Maps each downloaded card to a new Contact with its subobjects. identifier and etag come
     * from the multiget response, and fkAccount comes from this account. Nothing is written to the
     * database here except newly created groups. Inline photos come back as ContactImage objects
     * whose fkContact the caller still has to set.
     */
    private fun convertToContacts(downloadedAddresses: List<ContactVcard>): List<ContactWithImages> {
        val result = mutableListOf<ContactWithImages>()

        downloadedAddresses.forEach {
            val card = Ezvcard.parse(it.addressData).first() ?: return@forEach

            val contact = com.prilelia.desktop.model.db.Contact()
            contact.fkAccount = this.account!!.pk
            contact.nickname = card.nickname?.values?.firstOrNull()
            contact.givenName = card.structuredName?.given
            contact.familyName = card.structuredName?.family
            contact.additionalName = card.structuredName?.additionalNames?.firstOrNull()
            contact.fullName = card.formattedName?.value
            contact.title = card.titles.firstOrNull()?.value
            contact.displayName = card.formattedName?.value
            contact.content = card.notes?.firstOrNull()?.value
            contact.identifier = it.href
            contact.etag = it.etag

            if (card.birthday?.date != null) {
                // If the birthday carries the X-APPLE-OMIT-YEAR parameter, the year is dropped. A
                // March 7 birthday then becomes "--03-07" instead of a full "yyyy-MM-dd" value.
                // SimpleDateFormat uses the default time zone.
                contact.birthday = if (card.birthday.getParameter("X-APPLE-OMIT-YEAR") != null) {
                    SimpleDateFormat("--MM-dd").format(card.birthday.date)
                } else {
                    SimpleDateFormat("yyyy-MM-dd").format(card.birthday.date)
                }
            }


            val images = mutableListOf<ContactImage>()
            // A photo URL is stored on the contact. Inline bytes become a ContactImage only when
            // the first photo has no URL.
            contact.photoLink = card.photos?.firstOrNull()?.url
            if (contact.photoLink == null) {
                val imageBytes = card.photos?.firstOrNull()?.data
                if (imageBytes != null) {
                    val image = com.prilelia.desktop.model.db.ContactImage()
                    image.imageBytes = card.photos?.firstOrNull()?.data
                    images.add(image)
                }
            }

            val emails = mutableListOf<com.prilelia.desktop.model.db.ContactEmail>()
            card.emails?.forEach {
                val e = com.prilelia.desktop.model.db.ContactEmail()
                e.address = it.value
                // Only the first TYPE of each email is considered, in upper case. HOME and WORK
                // map to schema rel URIs, and every other type leaves rel null.
                val type = it.types?.firstOrNull()?.value?.uppercase()
                e.rel = when (type) {
                    "HOME" -> "http://schemas.google.com/g/2005#home"
                    "WORK" -> "http://schemas.google.com/g/2005#work"
                    else -> null
                }
                emails.add(e)
            }

            val phones = mutableListOf<ContactPhoneNumber>()
            card.telephoneNumbers?.forEach {
                val p = com.prilelia.desktop.model.db.ContactPhoneNumber()
                p.text = it.text
                p.uri = it.uri?.number

                val types = it.types
                // The checks run in a fixed order: HOME before CAR before WORK before the plain
                // kinds. For example, {WORK, CELL} gives work_mobile, {CELL, HOME} gives home, and
                // PREF alone gives main. A number with no recognised type gets a null rel.
                p.rel = if (types.contains(ezvcard.parameter.TelephoneType.HOME)) {
                    if (types.contains(ezvcard.parameter.TelephoneType.FAX)) {
                        "http://schemas.google.com/g/2005#home_fax"
                    } else {
                        "http://schemas.google.com/g/2005#home"
                    }
                } else if (types.contains(ezvcard.parameter.TelephoneType.CAR)) {
                    "http://schemas.google.com/g/2005#car"
                } else if (types.contains(ezvcard.parameter.TelephoneType.WORK)) {
                    if (types.contains(ezvcard.parameter.TelephoneType.FAX)) {
                        "http://schemas.google.com/g/2005#work_fax"
                    } else if (types.contains(ezvcard.parameter.TelephoneType.CELL)) {
                        "http://schemas.google.com/g/2005#work_mobile"
                    } else if (types.contains(ezvcard.parameter.TelephoneType.PAGER)) {
                        "http://schemas.google.com/g/2005#work_pager"
                    } else {
                        "http://schemas.google.com/g/2005#work"
                    }
                } else if (types.contains(ezvcard.parameter.TelephoneType.FAX)) {
                    "http://schemas.google.com/g/2005#fax"
                } else if (types.contains(ezvcard.parameter.TelephoneType.CELL)) {
                    "http://schemas.google.com/g/2005#mobile"
                } else if (types.contains(ezvcard.parameter.TelephoneType.PAGER)) {
                    "http://schemas.google.com/g/2005#pager"
                } else if (types.contains(ezvcard.parameter.TelephoneType.PREF)) {
                    "http://schemas.google.com/g/2005#main"
                } else {
                    null
                }

                phones.add(p)
            }

            val addresses = mutableListOf<ContactStructuredPostalAddress>()
            card.addresses?.forEach {
                // The vCard address parts are renamed to the local columns: locality becomes city
                // and extendedAddress becomes housename.
                val a = com.prilelia.desktop.model.db.ContactStructuredPostalAddress()
                a.street = it.streetAddress
                a.postcode = it.postalCode
                a.pobox = it.poBox
                a.country = it.country
                a.region = it.region
                a.label = it.label
                a.city = it.locality
                a.housename = it.extendedAddress

                addresses.add(a)
            }

            val groups = mutableListOf<ContactGroup>()
            card.categories?.values?.forEach {
                // Each category name is matched against this account's cached groups by
                // identifier.
                val existingGroup = ContactManager.getInstance()!!.groupCache.items.firstOrNull { g -> g.fkAccount == this.account!!.pk && g.identifier == it }

                if (existingGroup != null) {
                    groups.add(existingGroup)
                } else {
                    // An unknown category becomes a new group whose identifier and title are both
                    // the category text. It is saved through groupCache during conversion, before
                    // the contact that names it is saved.
                    val g = com.prilelia.desktop.model.db.ContactGroup()
                    g.setFkAccount(this.account!!.pk)
                    g.setIdentifier(it)
                    g.setTitle(it)
                    groups.add(g)

                    ContactManager.getInstance()!!.groupCache.save(g)
                }
            }

            val ims = mutableListOf<ContactIM>()
            card.impps?.forEach {
                val im = com.prilelia.desktop.model.db.ContactIM()
                // Known protocols map to rel URIs or to the plain names "irc" and "sip", and any
                // other protocol is kept as the card states it.
                im.protocol = if (it.isAim) {
                    "http://schemas.google.com/g/2005#AIM"
                } else if (it.isIcq) {
                    "http://schemas.google.com/g/2005#ICQ"
                } else if (it.isIrc) {
                    "irc"
                } else if (it.isMsn) {
                    "http://schemas.google.com/g/2005#MSN"
                } else if (it.isSip) {
                    "sip"
                } else if (it.isSkype) {
                    "http://schemas.google.com/g/2005#SKYPE"
                } else if (it.isXmpp) {
                    "http://schemas.google.com/g/2005#JABBER"
                } else if (it.isYahoo) {
                    "http://schemas.google.com/g/2005#YAHOO"
                } else {
                    it.protocol
                }
                // HOME and WORK map to rel URIs, and otherwise the first raw type value is kept,
                // or null when the IMPP has no type.
                im.rel = if (it.types.contains(ImppType.HOME)) {
                    "http://schemas.google.com/g/2005#home"
                } else if (it.types.contains(ImppType.WORK)) {
                    "http://schemas.google.com/g/2005#work"
                } else {
                    it.types.firstOrNull()?.value
                }
                im.address = it.handle
                ims.add(im)
            }

            val websites = mutableListOf<ContactWebsite>()
            card.urls?.forEach {
                val w = com.prilelia.desktop.model.db.ContactWebsite()
                w.href = it.value
                websites.add(w)
            }

            val events = mutableListOf<ContactEvent>()
            card.anniversaries?.forEach {
                // Other events are ignored
                val date = it.date ?: return@forEach
                val e = com.prilelia.desktop.model.db.ContactEvent()
                e.rel = "anniversary"
                e.whenEvent = SimpleDateFormat("yyyy-MM-dd").format(date)
                events.add(e)
            }

            val organizations = mutableListOf<ContactOrganization>()
            // Each component of each ORG property becomes its own organization. For example, an
            // ORG with two components produces two rows.
            card.organizations?.forEach { v ->
                v.values.forEach {
                    val o = com.prilelia.desktop.model.db.ContactOrganization()
                    o.orgName = it
                    organizations.add(o)
                }
            }

            val relations = mutableListOf<ContactRelation>()
            card.relations?.forEach {
                val r = com.prilelia.desktop.model.db.ContactRelation()
                r.text = it.text
                r.rel = it.types.firstOrNull()?.value
                relations.add(r)
            }

            // The arguments are positional, so their order must match the ContactDetails
            // constructor.
            val contactDetails = com.prilelia.desktop.view.contacts.ContactDetails(
                contact,
                emails,
                events,
                groups,
                ims,
                organizations,
                phones,
                addresses,
                null,
                websites,
                relations,
            )

            result.add(ContactWithImages(contactDetails, images))
        }

        return result
    }

    companion object {
        /**
         * Namespace awareness is needed because every XPath here selects by namespace prefix. The
         * string is encoded as UTF-8 bytes before it is handed to the parser.
         */
        private fun parseXml(xml: String): Document {
            val documentFactory = DocumentBuilderFactory.newInstance()
            documentFactory.isNamespaceAware = true
            // Server responses must not pull in external entities or DTDs
            documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            documentFactory.isExpandEntityReferences = false
            val documentBuilder = documentFactory.newDocumentBuilder()
            return documentBuilder
                    .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        }

        /**
         * Converts one downloaded card and saves it through ContactManager. It runs on the JavaFX
         * thread from uploadContact. The !! after firstOrNull throws if conversion produced no
         * contact.
         */
        private fun refreshContact(sync: CardDavContactsSync, downloadedAddress: ContactVcard): Unit {

            val cm = ContactManager.getInstance()!!
            val contactWithImages = sync.convertToContacts(listOf(downloadedAddress)).firstOrNull()!!

            cm.saveContact(contactWithImages.contactWithSubobjects, sync.account!!)
        }

        /**
         * Saves a contact that createContact has just PUT. It runs on the JavaFX thread and throws
         * if account is null.
         */
        private fun pushContactWithAccount(contactWithSubobjects: ContactDetails,
                                           account: Account?) {
            ContactManager.getInstance()!!.saveContact(contactWithSubobjects, account!!)
        }
    }
}
