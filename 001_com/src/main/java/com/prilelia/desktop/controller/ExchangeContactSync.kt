/*
 * Keeps an account's Exchange contacts and the local contact store in step, in both directions,
 * through a single EWS connection wrapper. Downloads start in syncContacts: with no folder given,
 * the folder groups are reconciled first and then every listed folder is handed to a per-folder
 * callback; otherwise a single folder is synced against its known group. Uploads walk cached
 * contacts flagged for upload, map each one onto an EWS contact item with fillExchangeContact,
 * then reload the item and store the server's version locally. After either kind of sync,
 * listeners get the collected changes on the JavaFX thread.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.common.exchange.ExchangeConnection2
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.desktop.view.edit.MatchingContactSink
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.view.modularlayout.LayoutContext

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.logging.Logger

import javafx.application.Platform

import javax.xml.bind.JAXBException

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.service.folder.ContactsFolder
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.MessageBody

import org.apache.commons.lang.StringUtils

/**
 * Synchronizes contacts with EWS (Exchange Web Service)
 */
class ExchangeContactSync(
        val account: Account,
        progressView: SyncContactsProgressView?,
        val programSettings: LayoutContext) : ExchangeConnection {

    /**
     * Mutable so the progress view can be attached or swapped after construction; nothing else in
     * this class reads it.
     */
    var progressView: SyncContactsProgressView? = progressView
    /**
     * Built once from the account's username, password and URL; every EWS call in this class goes
     * through this connection, either directly or via executeWithService.
     */
    private val exchangeClient: ExchangeConnection2 = ExchangeConnection2(account.username, account.getPassword(UiUtils<Any>()), account.url, account, UiUtils<Any>())

    override val password: String?
        get() = exchangeClient.url

    override val userName: String?
        get() = exchangeClient.userName

    override val exchangeService: ExchangeService get() = exchangeClient.exchangeService

    override fun isSameConnection(exchangeCalendarSyncManager: ExchangeConnection): Boolean = exchangeClient.isSameConnection(exchangeCalendarSyncManager)

    /**
     * Runs the block with the wrapped connection's service and returns its result; the wrapper
     * decides how the service is obtained.
     */
    private fun <T> executeWithService(run: (ExchangeService) -> T): T = exchangeClient.runWithService(run)

    @Synchronized
    @Throws(Exception::class)
    fun syncContacts(syncParams: FolderIdHolder, contactsSyncedChanges: ContactSyncChanges) {
        // A null folder id means a full sync: groups must exist before contacts are filed into
        // them, so the two steps run in this order.
        if (syncParams.folderId == null) {
            syncFolderGroups(contactsSyncedChanges)
            syncContactsInFolders(contactsSyncedChanges)
            return
        }

        // Only groups of this account are indexed, keyed by the Exchange folder unique id that
        // each group stores as its identifier.
        val contactGroups = ContactManager.getInstance()!!.groupCache.items.filter { it.fkAccount == account.pk }

        val identifierToGroup = contactGroups.associateBy { it.identifier }
        // Null when the folder has no local group yet; syncContactGroup receives that null
        // unchanged.
        val contactGroup = identifierToGroup[syncParams.folderId!!.uniqueId]

        try {
            syncContactGroup(syncParams.folderId!!, contactGroup, identifierToGroup, contactsSyncedChanges)
        } finally {
            // Posted from finally so listeners hear about the changes gathered so far even when
            // the sync throws, and always on the JavaFX application thread.
            Platform.runLater { ContactManager.getInstance()!!.changeTracker.notifyAll(contactsSyncedChanges) }
        }
    }

    @Throws(Exception::class)
    @Synchronized
    private fun syncContactsInFolders(contactsSyncedChanges: ContactSyncChanges) {
        val contactGroups = ContactManager.getInstance()!!.groupCache.items.filter { it.fkAccount == account.pk }

        val identifierToGroup = contactGroups.associateBy { it.identifier }

        try {
            // A new callback is created per folder, but all of them share the same group index and
            // change collector.
            listContactFolders().stream().forEach { folder -> FolderSyncCallback(identifierToGroup, this, contactsSyncedChanges)(folder) }
        } finally {
            Platform.runLater { ContactManager.getInstance()!!.changeTracker.notifyAll(contactsSyncedChanges) }
        }
    }

    fun downloadContactPicture(contact: Contact, ewsContact: microsoft.exchange.webservices.data.core.service.item.Contact) {
        // Reading hasPicture throws ServiceObjectPropertyException when the property was not
        // loaded with the item; that case is treated as having no picture.
        var hasPicture = false
        try {
            hasPicture = ewsContact.hasPicture
        } catch (e: ServiceObjectPropertyException) {
        }

        if (!hasPicture) {
            return
        }

        try {
            //Picture
            ewsContact.load(PropertySet(ContactSchema.Attachments))
            val attachments = ewsContact.attachments
            // Only attachments flagged as contact photos are loaded; other attachments are left
            // alone.
            attachments.filter {
                (it as? FileAttachment)?.isContactPhoto ?: false
            }.forEach { it.load() }
            val outputStream = ByteArrayOutputStream()
            ewsContact.contactPictureAttachment.load(outputStream)
            val bytes = outputStream.toByteArray() ?: return
            var contactImage: ContactImage? = null
            // A contact with pk 0 has no stored row yet, so no existing image is looked up and a
            // new ContactImage with fkContact 0 is created.
            if (contact.pk != 0) {
                contactImage = Database.getInstance().selectFirst(ContactImage::class.java, "fkContact=" + contact.pk, null)
            }
            if (contactImage == null) {
                contactImage = ContactImage()
                contactImage.fkContact = contact.pk
            }
            // Reuses the existing image row when there is one, so a contact keeps a single image
            // record that is overwritten on each download.
            contactImage.imageBytes = bytes
            Database.getInstance().save(contactImage)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class, Exception::class)
    fun syncContactGroup(id: FolderId, contactGroup: ContactGroup?, identifierToGroup: Map<String, ContactGroup>, contactsSyncedChanges: ContactSyncChanges) {
        // The change sync for the folder runs with the live service, together with the group index
        // and the change collector.
        executeWithService { service -> ContactGroupChangeSync(contactGroup, id, this, contactsSyncedChanges, identifierToGroup)(service) }
    }

    /**
     * Load or synchronizes the folder groups. Has to be called before downloading contacts,
     * since the folder IDs have to be
     * set for downloaded contacts.
     */
    @Throws(Exception::class)
    @Synchronized
    private fun syncFolderGroups(contactsSyncedChanges: ContactSyncChanges) {
        val contactFolders = listContactFolders()
        val contactGroups = ArrayList<ContactGroup>()
        // Only ContactsFolder instances become groups; their folder unique id becomes the group
        // identifier that later downloads and uploads match against.
        for (folder in contactFolders) {
            if (folder is ContactsFolder) {
                val contactFolder: ContactsFolder = folder
                val group = ContactGroup()
                group.title = contactFolder.displayName
                // Folders of this folder class get the localized "favorites" title in place of
                // their display name.
                if (contactFolder.getFolderClass() == "IPF.Contact.MOC.QuickContacts") {
                    group.title = programSettings.bundle.getString("favorites")
                }
                group.identifier = contactFolder.id.uniqueId
                contactGroups.add(group)
            }
        }
        // ListSyncer compares the fresh folder list with the account's stored groups, and
        // ContactGroupSyncListener applies the additions, updates and removals it reports.
        ListSyncer.syncLists(contactGroups, ContactManager.getInstance()!!.getGroupsForAccount(account), ContactGroupSyncListener(this, contactsSyncedChanges))
    }

    @Throws(IOException::class)
    private fun listContactFolders(): List<Folder> {
        val result = ArrayList<Folder>()
        // Binds only the well-known Contacts folder, so the list always has exactly one entry when
        // the bind succeeds.
        executeWithService { service ->
            result.add(ContactsFolder.bind(service, WellKnownFolderName.Contacts))
        }
        Logger.getGlobal().info("Syncing " + account.name + " found " + result.size + " contact folders.")
        return result
    }

    @Throws(Exception::class)
    fun resolveContactNames(str: String, importContactsFlag: ResolveNameSearchLocation, searchResults: ArrayList<ContactDetails>) {
        // Lazy so the index of all cached groups, across every account, is built only if some
        // resolved contact has a parent folder id.
        val lazyContactGroupMap = lazy { ContactManager.getInstance()!!.groupCache.items.associateBy { it.identifier } }
        val resolutionCollection = exchangeClient.exchangeService.resolveName(str, importContactsFlag, true)
        resolutionCollection.map { nameResolution ->
            val contact = nameResolution.contact ?: microsoft.exchange.webservices.data.core.service.item.Contact.bind(exchangeClient.exchangeService, ItemId.getItemIdFromString(nameResolution.mailbox.id.uniqueId))
            val contactGroup: ContactGroup? = contact?.parentFolderId?.uniqueId?.let { lazyContactGroupMap.value[contact.parentFolderId.uniqueId] }
            searchResults.add(convertContact(contact, account, programSettings.calendarData, contactGroup))
        }
    }

    /**
     * Looks the text up in the Exchange directory and hands every contact found to the converter.
     */
    @Throws(Exception::class)
    fun <T2> searchContacts(str: String, converter: MatchingContactSink<T2>, result: MutableList<T2>) {
        val contacts = ArrayList<ContactDetails>()
        resolveContactNames(str, ResolveNameSearchLocation.DirectoryOnly, contacts)
        // Locked on the result list so concurrent searches that share one list do not interleave
        // their additions.
        synchronized(result) {
            contacts.forEach { converter.addMatchingContactObjects(it, result, str) }
        }
    }

    @Throws(IOException::class, JAXBException::class)
    fun uploadContactChanges(contactsSyncedChanges: ContactSyncChanges) {
        val contactGroups = ContactManager.getInstance()!!.groupCache.items.filter { it.fkAccount == account.pk }

        val identifierToGroup = contactGroups.associateBy { it.identifier }

        // The filtered items are copied into a list first, because deleted contacts are removed
        // from the same cache inside the loop.
        for (f in ContactManager.getInstance()!!.contactCache.items.filtered { it.needsUpload && it.fkAccount == account.pk }.toList()) {
            val d = ContactDetails.createLoaded(f)
            try {
                // Deleted contacts are soft-deleted on the server, dropped from the cache, and
                // skip the reload and save steps below.
                if (d.contact.deleted) {
                    val service = exchangeClient.exchangeService
                    val contact = microsoft.exchange.webservices.data.core.service.item.Contact.bind(service, ItemId.getItemIdFromString(d.contact.identifier))
                    contact.delete(DeleteMode.SoftDelete)
                    ContactManager.getInstance()!!.contactCache.items.remove(d.contact)
                    continue
                }

                val contact: microsoft.exchange.webservices.data.core.service.item.Contact

                if (d.contact.identifier == null) {
                    val c = microsoft.exchange.webservices.data.core.service.item.Contact(exchangeClient.exchangeService)

                    contact = fillExchangeContact(d, c)

                    // fillExchangeContact saves a new item itself when it must move it into a
                    // group, so by this point the item may already have an id and only needs an
                    // update.
                    if (contact.id == null) {
                        contact.save()
                    } else {
                        contact.update(ConflictResolutionMode.AutoResolve)
                    }

                    // The server-assigned id is stored right away, so a later run updates this
                    // item instead of creating a duplicate.
                    d.contact.identifier = contact.id.uniqueId
                    ContactManager.getInstance()!!.contactCache.save(d.contact)
                } else {
                    val c = microsoft.exchange.webservices.data.core.service.item.Contact.bind(exchangeClient.exchangeService, ItemId.getItemIdFromString(d.contact.identifier))

                    contact = fillExchangeContact(d, c)

                    contact.update(ConflictResolutionMode.AutoResolve)
                }

                // Reloaded so the local copy, its group and its picture reflect what the server
                // now holds, including server-side changes made during AutoResolve.
                contact.load()

                val contactGroup = identifierToGroup[contact.parentFolderId.uniqueId]
                val converted: ContactDetails = convertContact(contact, account, programSettings.calendarData, contactGroup)
                downloadContactPicture(converted.contact, contact)
                ContactManager.getInstance()!!.saveContact(converted, account)

            } catch (e: IOException) {
                // A failure on one contact is shown and logged, and the loop goes on with the next
                // contact.
                e.printStackTrace()
                DialogUtils.showError("Exchange Contacts", e)
            } catch (e: JAXBException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Copies every mapped field from the local details onto the EWS item, writing null or clearing
     * lists for fields the local contact lacks, so stale server values are overwritten. It may
     * save or move the item, which is why the returned item must be used in place of the argument.
     */
    private fun fillExchangeContact(details: ContactDetails, element: microsoft.exchange.webservices.data.core.service.item.Contact): microsoft.exchange.webservices.data.core.service.item.Contact {
        var contact = element
        contact.displayName = details.contact.displayName
        contact.givenName = details.contact.givenName
        contact.surname = details.contact.familyName
        contact.middleName = details.contact.additionalName
        contact.fileAs = details.contact.fileAs
        contact.birthday = if (StringUtils.isBlank(details.contact.birthday)) null else parseDateFromString(programSettings.calendarData, details.contact.birthday)
        contact.assistantName = details.relations?.find { it.rel == "assistant" }?.text
        contact.nickName = details.contact.nickname
        contact.body = MessageBody.getMessageBodyFromText(details.contact.content ?: "")
        if (details.contact.title != null) {
            // The local title travels in the extended property syncTagProperty and is removed when
            // the title is null.
            contact.setExtendedProperty(syncTagProperty, details.contact.title)
        } else {
            contact.removeExtendedProperty(syncTagProperty)
        }
        contact.generation = details.contact.nameSuffix
        // The first organization fills job title, company and department; organizations after it
        // contribute only their names to the companies list.
        contact.jobTitle = details.organizations?.getOrNull(0)?.orgJobDescription
        contact.companyName = details.organizations?.getOrNull(0)?.orgName
        contact.department = details.organizations?.getOrNull(0)?.orgDepartment

        // Cleared before refilling so organizations removed locally disappear from the server
        // list.
        contact.companies.clearList()
        if (details.organizations != null && details.organizations!!.size > 1) {
            for (j in 1 until details.organizations!!.size) {
                val entry = details.organizations!![j]
                contact.companies.add(entry.orgName)
            }
        }

        // At most three emails are mapped; a fourth and later ones are not uploaded, and missing
        // ones set null.
        contact.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress1, details.emails?.getOrNull(0)?.asEmailAddress())
        contact.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress2, details.emails?.getOrNull(1)?.asEmailAddress())
        contact.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress3, details.emails?.getOrNull(2)?.asEmailAddress())

        // Two local BusinessPhone entries end up as BusinessPhone and BusinessPhone2; a third
        // BusinessPhone overwrites the second one, because it is remapped to BusinessPhone2 again.
        applyEachKey(
                list = details.phoneNumbers,
                listKeyToCommonKey = mapOf(
                        PhoneNumberKey.BusinessPhone to PhoneNumberKey.BusinessPhone2,
                        PhoneNumberKey.HomePhone to PhoneNumberKey.HomePhone2
                ),
                fromCommonKey = { it.phoneNumberKey },
                toEachKey = { key, phoneNumber -> contact.phoneNumbers.setPhoneNumber(key, phoneNumber?.text) },
                ts = PhoneNumberKey.values()
        )

        // Addresses have no overflow keys, so a second address with the same key replaces the
        // first.
        applyEachKey(
                list = details.postalAddresses,
                listKeyToCommonKey = emptyMap(),
                fromCommonKey = { it.physicalAddressKey },
                toEachKey = { key: PhysicalAddressKey, address -> contact.physicalAddresses.setPhysicalAddress(key, address?.asPhysicalAddressEntry()) },
                ts = PhysicalAddressKey.values()
        )

        // Each IM slot is first set to null and then to the local address, or to null when there
        // is none.
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress1, null)
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress1, details.instantMessengers?.getOrNull(0)?.address)
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress2, null)
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress2, details.instantMessengers?.getOrNull(1)?.address)
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress3, null)
        contact.imAddresses.setImAddressKey(ImAddressKey.ImAddress3, details.instantMessengers?.getOrNull(2)?.address)

        //Child relations
        contact.children.clearList()
        for (r: ContactRelation in (details.relations
                ?.asSequence()?.filter { it.rel == "child" }.orEmpty())) {
            contact.children.add(r.text)
        }
        // Only the first spouse relation is used; further ones are ignored.
        contact.spouseName = details.relations?.filter { it.rel == "spouse" }?.map { it.text }?.firstOrNull()

        var sourceId: String? = null
        var businessPage: String? = null
        // When several websites share a relation, the last "home" and the last "work" entry win.
        for (website: ContactWebsite in (details.websites.orEmpty())) {
            if (website.rel == "home") {
                sourceId = website.href
            } else if (website.rel == "work") {
                businessPage = website.href
            }
        }
        setSourceIdProperty(contact, sourceId)
        contact.businessHomePage = businessPage

        // Reset first, so the last "anniversary" event wins and a contact without one clears the
        // server value.
        contact.weddingAnniversary = null
        for (event: ContactEvent in (details.events.orEmpty())) {
            if (event.rel == "anniversary") {
                contact.weddingAnniversary = parseDateFromString(programSettings.calendarData, event.whenEvent)
            }
        }

        // Only the first local group decides the folder; further groups are not reflected on the
        // server.
        val group = details.groups?.getOrNull(0)
        if (group != null) {
            //Save to assign id
            if (contact.id == null) {
                // A new item has no id until saved, and it must have one before it can be moved.
                contact.save()
            }

            val folderId = FolderId.getFolderIdFromString(group.identifier)
            try {
                // parentFolderId throws ServiceObjectPropertyException when it was not loaded; in
                // that case the move is done without comparing folders.
                if (folderId != contact.parentFolderId) {
                    // move returns the item in its new folder; if that result is not a Contact,
                    // the original reference is kept.
                    contact = contact.move(folderId) as? microsoft.exchange.webservices.data.core.service.item.Contact ?: contact
                }
            } catch (e: ServiceObjectPropertyException) {
                contact = contact.move(folderId) as? microsoft.exchange.webservices.data.core.service.item.Contact ?: contact
            }


        }

        val contactImage = ContactManager.getPhotoImage(details.contact)
        // Uploaded only when the local image is flagged; existing contact-photo attachments are
        // removed first so the item carries a single photo.
        if (contactImage != null && contactImage.needsUpload) {
            contact.load(PropertySet(ContactSchema.Attachments))
            contact.attachments.filter {
                val a = it as? FileAttachment ?: return@filter false
                a.isContactPhoto
            }.forEach { contact.attachments.remove(it) }
            val fileAttachment = contact.attachments.addFileAttachment("contactImage", contactImage.imageBytes)
            fileAttachment.setIsContactPhoto(true)
        }

        return contact
    }

    /**
     * Sets EWS methods for values from list for keys from ts. But selects the appropriate entry from list using listKeyToCommonKey and fromCommonKey.
     */
    private fun <T, TKey> applyEachKey(list: List<T>?, listKeyToCommonKey: Map<TKey, TKey>, fromCommonKey: (T) -> TKey, toEachKey: (TKey, T?) -> Unit, ts: Array<TKey>) {
        // Keys are the enum constants from ts; a second entry with a key already taken moves to
        // its overflow key from listKeyToCommonKey when one is defined, otherwise it replaces the
        // first.
        val keyToValue = HashMap<TKey, T>()

        for (t in list.orEmpty()) {
            var key: TKey = fromCommonKey(t)
            // The overflow lookup uses the entry's own key, so a key that is only a target, such
            // as BusinessPhone2, is never remapped further.
            if (keyToValue.containsKey(key) && listKeyToCommonKey.containsKey(key)) {
                key = listKeyToCommonKey[key]!!
            }
            keyToValue[key] = t
        }
        // Every key in ts is written, with null for keys that have no entry, so values removed
        // locally are cleared on the server.
        for (key in ts) {
            toEachKey(key, keyToValue[key])
        }
    }

}
