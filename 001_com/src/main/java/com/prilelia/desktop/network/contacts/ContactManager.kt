/*
 * Keeps in-memory, database-backed caches of contacts, contact groups and each contact's detail
 * records (emails, phones, addresses and more), and provides lookup, search, save and delete over
 * them. The init block builds every cache on an ObservableDbList. It then starts background
 * threads that load the groups and create one Exchange contact controller per Exchange account.
 * Saving hands off to saveContactInternal on the JavaFX thread. That function deduplicates by
 * identifier, stores the contact, replaces each detail list through saveSubobjects and reconciles
 * group links with ListSyncer. Several members and companion helpers go through the shared
 * companion instance, so setInstance must be called before they run.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.controller.ExchangeContactSync
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.loadIconImage
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.model.db.ContactXML
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.ObservableDbList
import com.prilelia.desktop.persistency.macos.MacCalendars
import com.prilelia.desktop.view.SuggestionParameter
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.edit.MatchingContactSink
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Logger
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.collections.ObservableListBase
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.image.Image
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper

/**
 * The layout context's resource bundle supplies the all-contacts title and is passed to every
 * AccountManager lookup in this class.
 */
class ContactManager(internal val programSettings: LayoutContext) {
    /**
     * The group getters lock on this object. It is filled asynchronously by loadGroups, so it can
     * be empty just after construction.
     */
    val groupCache: ContactGroupRepository
    val nameIndex: AlphabeticalComparator = AlphabeticalComparator()

    val changeTracker = ContactChangesNotifier()
    /**
     * Its ObservableDbList is given a removeObject callback that calls deleteContact, so removing
     * a contact from items also clears that contact's cached detail records.
     */
    var contactCache: ContactDatabaseObjectsCache
    var contactGroupLinks: ContactSubobjectCache<ContactInGroup>
    var emails: ContactEmailCache
    var events: ContactSubobjectCache<ContactEvent>
    var instantMessages: ContactIMCache
    var websites: ContactWebsiteCache
    var phoneNumbers: ContactPhoneNumberCache
    var postalAddresses: ContactPostalAddressCache
    var userDefinedFields: ContactSubobjectCache<ContactUserDefinedField>
    val relations: ContactSubobjectCache<ContactRelation>
    var organizations: ContactOrganizationCache
    /**
     * A pseudo group with pk -1 that loadGroups puts at index 0 of groupCache.
     * getContactsInGroupFlow treats pk -1 as all contacts.
     */
    val allContactsGroup = ContactGroup()
    /**
     * Keyed by account pk. The map is wrapped with Collections.synchronizedMap because
     * createExchangeControllers fills it from a parallel stream.
     */
    internal val accountControllers: MutableMap<Int, ExchangeContactSync>
    private val executor: ExecutorService

    val contacts: List<Contact>
        get() = contactCache.items

    /**
     * Recomputed on every access. It keeps only contacts whose account has contact sync enabled.
     * For example, with account 1 syncing and account 2 not, only contacts with fkAccount 1 are
     * returned.
     */
    private val syncContacts: List<Contact>
        get() {
            val accountManager = AccountManager.getInstance(programSettings.resourceBundle)
            val accountIds = accountManager.accounts
                .filter { it.isSyncContacts }
                .map { it.pk }
                .toHashSet()
            return contacts.filter { it.fkAccount in accountIds }
        }

    /**
     * Does a linear scan under the groupCache lock and returns the first group with that pk, or
     * null.
     */
    fun getGroupByPk(pk: Int): ContactGroup? {
        synchronized(groupCache) {
            return groupCache.items.firstOrNull { it.pk == pk }
        }
    }

    /**
     * StringUtils.equals accepts null, so a null identifier matches the first group whose
     * identifier is also null.
     */
    fun getGroupByIdentifier(identifier: String?): ContactGroup? {
        synchronized(groupCache) {
            return groupCache.items.firstOrNull { StringUtils.equals(it.identifier, identifier) }
        }
    }

    /**
     * Builds a new list under the lock, so callers can iterate it, or remove groups as
     * removeAccountContacts does, without holding groupCache.
     */
    fun getGroupsForAccount(account: Account): List<ContactGroup> {
        val result = ArrayList<ContactGroup>()
        synchronized(groupCache) {
            for (group in groupCache.items) {
                if (group.fkAccount == account.pk) {
                    result.add(group)
                }
            }
        }
        return result
    }

    /**
     * The callable runs on the io scheduler, while the JavaFX list wrappers are built inside
     * FxThread.runAndWait. Contacts are filtered to those whose account is visible and sorted by
     * displayName ignoring case, with null names treated as empty. The outer FilteredList starts
     * with an always-true predicate, so a predicate can be set on it later.
     */
    fun getContactsInGroupFlow(selectedItem: ContactGroup): Flowable<out ObservableList<Contact>> {
        return Flowable.fromCallable {
            // A pk of -1 marks allContactsGroup, which shows the whole contact cache instead of
            // group members.
            val source: ObservableList<Contact> = if (selectedItem.pk == -1) {
                contactCache.items
            } else {
                getContactsInGroup(selectedItem)
            }
            var result: FilteredList<Contact>? = null
            FxThread.runAndWait {
                val filtered = FilteredList<Contact>(source) { contact ->
                    AccountManager.getInstance(programSettings.resourceBundle).accounts
                        .any { it.pk == contact.fkAccount && it.isVisible }
                }
                val sorted = SortedList<Contact>(filtered) { c1, c2 ->
                    StringUtils.defaultString(c1.displayName)
                        .compareTo(StringUtils.defaultString(c2.displayName), ignoreCase = true)
                }
                result = FilteredList<Contact>(sorted) { true }
            }
            result!!
        }.subscribeOn(Schedulers.io())
    }

    /**
     * For macOS groups it touches MacCalendars and resets AccountManager, then wraps the macOS
     * contacts. Otherwise it filters the cache to contacts with a ContactInGroup link to this
     * group. The predicate scans every link for each contact.
     */
    fun getContactsInGroup(selectedItem: ContactGroup): ObservableListBase<Contact> {
        if (selectedItem._isMacOSGroup) {
            MacCalendars.getInstance()
            AccountManager.getInstance(programSettings.resourceBundle).reset()
            return ObservableListWrapper(MacCalendars.getContacts())
        }
        var result: FilteredList<Contact>? = null
        FxThread.runAndWait {
            result = FilteredList<Contact>(contactCache.items) { contact ->
                contactGroupLinks.items.any { it.fkContact == contact.pk && it.fkContactGroup == selectedItem.pk }
            }
        }
        return result!!
    }

    /**
     * macOS contacts have no rows in the email cache, so they get an empty list. Other contacts
     * get a copy of their matching cached emails.
     */
    fun getEmailsForContact(contact: Contact): List<ContactEmail> {
        if (contact._macOSContact != null) {
            return emptyList()
        }
        return emails.items.filter { it.fkContact == contact.pk }.toList()
    }

    fun getPostalAddressesForContact(contact: Contact): List<ContactStructuredPostalAddress> {
        if (contact._macOSContact != null) {
            return emptyList()
        }
        return postalAddresses.getBatch(contact.pk)
    }

    /**
     * The !! throws a NullPointerException when no cached contact has this pk.
     */
    fun getContactByPk(pk: Int): Contact {
        return contactCache.getContact(pk)!!
    }

    fun findContactByEmail(email: String): ContactDetails? {
        val address = email.lowercase(Locale.getDefault())
        val contactEmails = emails.items.filter { it.address?.lowercase(Locale.getDefault()) == address }
        if (contactEmails.isNotEmpty()) {
            return ContactDetails(getContactByPk(contactEmails[0].fkContact))
        }
        val resultContacts = ArrayList<ContactDetails>()
        instance!!.collectMatchingContacts(email, object : MatchingContactSink<ContactDetails> {
            override fun addMatchingContactObjects(
                contact: ContactDetails,
                result: MutableList<ContactDetails>,
                search: String
            ) {
                result.add(contact)
            }
        }, resultContacts)
        return if (resultContacts.isNotEmpty()) {
            resultContacts[0]
        } else {
            null
        }
    }

    /**
     * Returns on the first attempt that yields results, and no attempt caps the result count.
     */
    fun searchContacts(
        linkedName: String,
        includeRemoteSources: ContactDatabaseObjectsCache.IncludeRemoteSources
    ): List<ContactDetails> {
        val search = StringUtils.trim(linkedName)
        var result: List<ContactDetails> = contactCache.searchContacts(
            search,
            Int.MAX_VALUE,
            includeRemoteSources,
            programSettings
        )

        // Retry with the trimmed name without commas, then with doubled spaces
        if (result.size == 0) {
            result = contactCache.searchContacts(
                StringUtils.replace(search, ",", ""),
                Int.MAX_VALUE,
                includeRemoteSources,
                programSettings
            )
        }

        // For example, a trimmed "Doe, John" becomes "Doe John" in the second attempt and "Doe,
        // John" here, because every single space is doubled.
        if (result.size == 0) {
            result = contactCache.searchContacts(
                StringUtils.replace(search, " ", "  "),
                Int.MAX_VALUE,
                includeRemoteSources,
                programSettings
            )
        }

        return result
    }

    /**
     * Removing the contacts triggers deleteContact through the cache callback. The account's
     * groups are removed too, and then the orphan sweep runs.
     */
    fun removeAccountContacts(account: Account, resourceBundle: ResourceBundle) {
        contactCache.items.removeIf { it.fkAccount == account.pk }
        getGroupsForAccount(account).forEach { groupCache.remove(it) }

        removeOrphanedData(resourceBundle)
    }

    /**
     * Same as removeAccountContacts, except that the account's groups stay in groupCache.
     */
    fun removeAccountData(account: Account, resourceBundle: ResourceBundle) {
        contactCache.items.removeIf { it.fkAccount == account.pk }

        removeOrphanedData(resourceBundle)
    }

    /**
     * Contacts are pruned first so that the pk set built next holds only surviving contacts. The
     * subobjects of removed contacts are then dropped. Images and XML rows are not cached, so they
     * are deleted with a subquery against the Contact table.
     */
    fun removeOrphanedData(resourceBundle: ResourceBundle) {
        val accounts = AccountManager.getInstance(resourceBundle).accounts.map { it.pk }.toSet()
        contactCache.items.removeIf { !accounts.contains(it.fkAccount) }

        val contacts = contactCache.items.map { it.pk }.toSet()
        emails.items.removeIf { !contacts.contains(it.fkContact) }
        userDefinedFields.items.removeIf { !contacts.contains(it.fkContact) }
        events.items.removeIf { !contacts.contains(it.fkContact) }
        instantMessages.items.removeIf { !contacts.contains(it.fkContact) }
        contactGroupLinks.items.removeIf { !contacts.contains(it.fkContact) }
        organizations.items.removeIf { !contacts.contains(it.fkContact) }
        phoneNumbers.items.removeIf { !contacts.contains(it.fkContact) }
        postalAddresses.items.removeIf { !contacts.contains(it.fkContact) }
        websites.items.removeIf { !contacts.contains(it.fkContact) }
        relations.items.removeIf { !contacts.contains(it.fkContact) }

        Database.getInstance().deleteWhere(
            "fkContact NOT IN (SELECT pk FROM Contact)",
            ContactImage::class.java, null
        )
        Database.getInstance().deleteWhere(
            "fkContact NOT IN (SELECT pk FROM Contact)",
            ContactXML::class.java, null
        )
    }

    /**
     * Blank input returns an empty list. Otherwise every sync contact, wrapped lazily, is handed
     * to the converter with the trimmed lowercase text, and the converter decides what to add. The
     * length check below uses the untrimmed text, so "  ab " (length 5) passes it.
     */
    fun <T2> searchSuggestions(
        usertext: String,
        converter: MatchingContactSink<T2>,
        suggestionsList: ObservableList<T2>,
        param: SuggestionParameter<ContactDetails>,
        exchangeSearchItem: T2
    ): MutableList<T2> {
        val resultList: MutableList<T2> = ArrayList()
        if (!StringUtils.isBlank(usertext)) {
            val search = usertext.trim().lowercase(Locale.getDefault())
            Logger.getGlobal().info("Searching $search")
            // Reads syncContacts from the companion instance, not from this object.
            for (contact in instance!!.syncContacts) {
                converter.addMatchingContactObjects(
                    ContactDetails.createLazy(contact), resultList, search
                )
            }
            Logger.getGlobal().info("Searching " + search + " results=" + resultList.size)

            // The Exchange search entry is only offered from 4 characters on
            if (usertext.length >= 4) {
                val accountManager = AccountManager.getInstance(programSettings.resourceBundle)
                val exchangeAccounts = accountManager.accounts
                    .filter { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR && it.isSyncContacts }
                if (exchangeAccounts.isNotEmpty()) {
                    resultList.add(exchangeSearchItem)
                }
            }
        }
        return resultList
    }

    /**
     * Queries each visible Exchange account in parallel. A missing controller is created for this
     * call only and is not stored in accountControllers. Each controller appends its matches to
     * result.
     */
    fun <T2> collectMatchingContacts(userText: String, converter: MatchingContactSink<T2>, result: MutableList<T2>) {
        val accountManager = AccountManager.getInstance(programSettings.resourceBundle)
        val exchangeAccounts = accountManager.accounts
            .filter { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR && it.isVisible }
        exchangeAccounts.parallelStream().forEach { account ->
            val controller = accountControllers[account.pk] ?: createAccountController(account)
            controller.searchContacts(userText, converter, result)
        }
    }

    /**
     * The monitor on this manager serializes concurrent saves, and the work itself is passed to
     * FxThread.runAndWait.
     */
    @Synchronized
    fun saveContact(newContact: ContactDetails, account: Account) {
        FxThread.runAndWait {
            saveContactInternal(newContact, account, this)
        }
    }

    /**
     * Searches by display name, reaching remote sources only if necessary. Matches must have a
     * phone number whose text equals phoneNumber exactly. The first of those with a stored image
     * supplies the photo, and any other outcome gives the unknown-person icon.
     */
    fun getContactPhoto(displayName: String, phoneNumber: String): Image {
        val contacts = instance!!.searchContacts(
            displayName,
            ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY
        )
        if (contacts.isNotEmpty()) {
            val phoneNumberContacts = contacts.filter { contactDetails ->
                instance!!.phoneNumbers.getForContact(contactDetails.contact).any { it.text == phoneNumber }
            }
            val withPhoto = phoneNumberContacts.filter { getContactImage(it.contact) != null }
            if (withPhoto.isNotEmpty()) {
                return getContactImage(withPhoto[0].contact) ?: getUnknownPersonImage()
            }
        }
        return getUnknownPersonImage()
    }

    /**
     * Called from a thread started in init. It creates a controller for every Exchange account
     * whatever its visibility or sync flags, and writes them into the synchronized map in
     * parallel.
     */
    private fun createExchangeControllers() {
        val accountManager = AccountManager.getInstance(programSettings.resourceBundle)
        val exchangeAccounts = accountManager.accounts
            .filter { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR }
        exchangeAccounts.parallelStream().forEach { account ->
            accountControllers[account.pk] = createAccountController(account)
        }
    }

    internal fun createAccountController(account: Account): ExchangeContactSync {
        return ExchangeContactSync(account, null, programSettings)
    }

    /**
     * This is the removeObject callback of contactCache. It deletes the contact row, removes the
     * contact's batch from each subobject cache, and deletes image and XML rows with a bound
     * fkContact argument.
     */
    internal fun deleteContact(contact: Contact) {
        Database.getInstance().deleteEntity(contact)
        emails.items.removeAll(emails.getBatch(contact.pk))
        userDefinedFields.items.removeAll(userDefinedFields.getBatch(contact.pk))
        events.items.removeAll(events.getBatch(contact.pk))
        instantMessages.items.removeAll(instantMessages.getBatch(contact.pk))
        contactGroupLinks.items.removeAll(contactGroupLinks.getBatch(contact.pk))
        organizations.items.removeAll(organizations.getBatch(contact.pk))
        phoneNumbers.items.removeAll(phoneNumbers.getBatch(contact.pk))
        postalAddresses.items.removeAll(postalAddresses.getBatch(contact.pk))
        websites.items.removeAll(websites.getBatch(contact.pk))
        relations.items.removeAll(relations.getBatch(contact.pk))
        Database.getInstance().deleteWhereArgs(
            "fkContact=?", ContactImage::class.java,
            *arrayOf(contact.pk.toString())
        )
        Database.getInstance().deleteWhereArgs(
            "fkContact=?", ContactXML::class.java,
            *arrayOf(contact.pk.toString())
        )
    }

    companion object {
        /**
         * Process-wide instance set through setInstance. Accessors that use !! throw until it is
         * set.
         */
        private var instance: ContactManager? = null

        @JvmStatic
        fun getUnknownPersonImage(): Image {
            return loadIconImage("unknownperson.png")
        }

        /**
         * macOS contacts only trigger MacCalendars.getInstance and yield null. Otherwise the first
         * ContactImage row for the contact's pk is decoded into a JavaFX Image, or null is
         * returned when there is no row or no bytes.
         */
        @JvmStatic
        fun getContactImage(item: Contact): Image? {
            if (item._macOSContact != null) {
                MacCalendars.getInstance()
                return null
            }
            val image = Database.getInstance().selectFirst(
                ContactImage::class.java, "fkContact=" + item.pk, null
            )
            if (image != null && image.imageBytes != null) {
                return Image(ByteArrayInputStream(image.imageBytes))
            }
            return null
        }

        /**
         * Uses the same lookup as getContactImage but returns the raw stored bytes instead of
         * decoding them.
         */
        @JvmStatic
        fun getPhotoBytes(item: Contact): ByteArray? {
            if (item._macOSContact != null) {
                MacCalendars.getInstance()
                return null
            }
            val image = Database.getInstance().selectFirst(
                ContactImage::class.java, "fkContact=" + item.pk, null
            )
            if (image != null && image.imageBytes != null) {
                return image.imageBytes
            }
            return null
        }

        /**
         * Returns the ContactImage row itself. Unlike the other image helpers, it does not call
         * MacCalendars for macOS contacts.
         */
        @JvmStatic
        fun getPhotoImage(item: Contact): ContactImage? {
            if (item._macOSContact != null) {
                return null
            }
            return Database.getInstance().selectFirst(ContactImage::class.java, "fkContact=" + item.pk, null)
        }

        /**
         * Reuses the existing image row or creates one linked by contact pk. It sets the bytes,
         * which may be null, and marks the row needsUpload before saving.
         */
        @JvmStatic
        fun setContactImage(contact: Contact, imageBytes: ByteArray?) {
            if (contact._macOSContact != null) {
                MacCalendars.getInstance()
                return
            }
            var image = Database.getInstance().selectFirst(
                ContactImage::class.java, "fkContact=" + contact.pk, null
            )
            if (image == null) {
                image = ContactImage()
                image.fkContact = contact.pk
            }
            image.imageBytes = imageBytes
            image.needsUpload = true
            Database.getInstance().save(image)
        }

        /**
         * Prefers the email's _fkContact reference and falls back to a cache lookup by fkContact.
         */
        @JvmStatic
        fun getContactForEmail(email: ContactEmail): Contact? {
            return email._fkContact ?: instance!!.contactCache.getContact(email.fkContact)
        }

        /**
         * Converts the event's contact id to Int and returns a single-element list. getContactByPk
         * throws if no contact has that pk.
         */
        @JvmStatic
        fun getContactsForEvent(event: SimpleEvent): List<Contact> {
            return listOf(instance!!.getContactByPk(event.get_contactId().toInt()))
        }

        @JvmStatic
        fun findContactByIdentifier(identifier: String): Contact? {
            return instance!!.contactCache.items.firstOrNull { it.identifier == identifier }
        }

        @JvmStatic
        fun getInstance(): ContactManager? {
            return instance
        }

        @JvmStatic
        fun setInstance(manager: ContactManager) {
            instance = manager
        }
    }

    /**
     * Order matters here. allContactsGroup is configured before the loadGroups thread inserts it,
     * and accountControllers is assigned before the thread that fills it starts.
     */
    init {
        groupCache = ContactGroupRepository(
            ObservableDbList(
                ContactGroup::class.java,
                removeObject = { group: ContactGroup -> Database.getInstance().deleteEntity(group) }
            ),
            programSettings
        )
        contactCache = ContactDatabaseObjectsCache(
            ObservableDbList(
                Contact::class.java,
                removeObject = { contact: Contact -> deleteContact(contact) }
            )
        )
        contactGroupLinks = ContactSubobjectCache(
            ObservableDbList(ContactInGroup::class.java)
        )
        emails = ContactEmailCache(ContactSubobjectCache(ObservableDbList(ContactEmail::class.java)))
        events = ContactSubobjectCache(ObservableDbList(ContactEvent::class.java))
        instantMessages = ContactIMCache(ContactSubobjectCache(ObservableDbList(ContactIM::class.java)))
        websites = ContactWebsiteCache(ContactSubobjectCache(ObservableDbList(ContactWebsite::class.java)))
        phoneNumbers = ContactPhoneNumberCache(
            ContactSubobjectCache(ObservableDbList(ContactPhoneNumber::class.java))
        )
        postalAddresses = ContactPostalAddressCache(
            ContactSubobjectCache(ObservableDbList(ContactStructuredPostalAddress::class.java))
        )
        userDefinedFields = ContactSubobjectCache(
            ObservableDbList(ContactUserDefinedField::class.java)
        )
        relations = ContactSubobjectCache(ObservableDbList(ContactRelation::class.java))
        organizations = ContactOrganizationCache(
            ContactSubobjectCache(ObservableDbList(ContactOrganization::class.java))
        )
        // The -1 pk is the marker checked in getContactsInGroupFlow. The title comes from the
        // "allcontacts" bundle key.
        allContactsGroup.pk = -1
        allContactsGroup.title = programSettings.resourceBundle.getString("allcontacts")
        Thread { loadGroups(this) }.start()
        this.accountControllers = Collections.synchronizedMap(HashMap<Int, ExchangeContactSync>())
        Thread { createExchangeControllers() }.start()
        this.executor = Executors.newSingleThreadExecutor()
    }
}

/**
 * The "1=1" condition selects every stored group. The all-contacts group is prepended, and the
 * whole batch is added to the cache on the JavaFX application thread.
 */
private fun loadGroups(manager: ContactManager) {
    val groups = Database.getInstance().selectWhere(
        ContactGroup::class.java, "1=1", null
    )
    groups.add(0, manager.allContactsGroup)
    Platform.runLater {
        manager.groupCache.items.addAll(groups)
    }
}

/**
 * Runs on the FX thread from saveContact. The contact is bound to the account before any
 * identifier matching, because duplicates are matched per account.
 */
private fun saveContactInternal(
    newContact: ContactDetails,
    account: Account,
    manager: ContactManager
) {
    val contact = newContact.contact
    contact.fkAccount = account.pk

    val identifier = contact.identifier
    // Deduplication and replacement apply only to contacts that carry an identifier.
    if (identifier != null) {
        synchronized(manager.contactCache.items) {
            val contactsByIdentifier = manager.contactCache.items
                .filter { it.identifier == identifier && it.fkAccount == account.pk }

            // The first match is kept and the rest are removed, which triggers deleteContact for
            // each. For example, three cached rows sharing identifier and account lose the second
            // and third.
            if (contactsByIdentifier.size > 1) {
                Logger.getGlobal().severe("Duplicate contact in database")
                manager.contactCache.items.removeAll(contactsByIdentifier.subList(1, contactsByIdentifier.size))
            }
        }

        synchronized(manager.contactCache.items) {
            val foundContact = manager.contactCache.findContact(account, identifier)
            // A different object with the same identifier is removed and this one is saved in its
            // place. The new object is then added, or its observers are notified if it is already
            // in the list.
            if (foundContact != null && foundContact !== contact) {
                manager.contactCache.items.remove(foundContact)
                manager.contactCache.save(contact)
                if (!manager.contactCache.items.contains(contact)) {
                    manager.contactCache.items.add(contact)
                    Logger.getGlobal().severe("Added " + contact.pk)
                } else {
                    manager.contactCache.items.notifyUpdated(contact)
                }
            }
        }
    }

    // The contact is saved before its subobjects because each of them is stamped with contact.pk
    // below.
    manager.contactCache.save(contact)

    saveSubobjects(manager.emails, newContact.emails, contact)
    saveSubobjects(manager.events, newContact.events, contact)
    saveSubobjects(manager.instantMessages, newContact.instantMessengers, contact)
    saveSubobjects(manager.organizations, newContact.organizations, contact)
    saveSubobjects(manager.phoneNumbers, newContact.phoneNumbers, contact)
    saveSubobjects(manager.postalAddresses, newContact.postalAddresses, contact)
    saveSubobjects(manager.userDefinedFields, newContact.userDefinedFields, contact)
    saveSubobjects(manager.websites, newContact.websites, contact)
    saveSubobjects(manager.relations, newContact.relations, contact)

    val groupLinks = manager.contactGroupLinks.items.filter { it.fkContact == contact.pk }
    // changedContactGroups holds JSON such as {"lists":["a","b"]}, read here into a mutable list
    // of the text values. A null value starts an empty list that the sync callback can add to.
    val changedGroups = if (contact.changedContactGroups != null) {
        ObjectMapper().readTree(contact.changedContactGroups).get("lists").map { it.textValue }.toMutableList()
    } else {
        mutableListOf()
    }

    // ListSyncer reconciles the desired groups against this contact's existing group links through
    // ContactGroupSyncCallback, which shares changedGroups.
    ListSyncer.syncLists(
        newContact.groups, groupLinks,
        ContactGroupSyncCallback(newContact, manager, changedGroups)
    )

    // The JSON is rewritten and the contact saved a second time only when changedGroups has
    // entries.
    if (changedGroups.isNotEmpty()) {
        contact.changedContactGroups = ObjectMapper().writeValueAsString(
            mapOf("lists" to changedGroups)
        )

        manager.contactCache.save(contact)
    }

    // Observers of the cache list get an update event for the saved contact.
    manager.contactCache.items.notifyUpdated(contact)
}

/**
 * Replaces the contact's subobjects wholesale by removing every cached entry for its pk and then
 * adding the given list. A null or empty list therefore leaves none. Each incoming item is
 * reassigned to this contact and has its pk reset to 0 before addSubobject.
 */
private fun <T : ContactSubobject> saveSubobjects(
    cache: DatabaseObjectsCache<T>,
    list: List<T>?,
    contact: Contact
) {
    cache.items.removeIf { it.fkContact == contact.pk }
    if (list != null) {
        for (subobject in list) {
            subobject.fkContact = contact.pk
            subobject.pk = 0
            cache.addSubobject(subobject)
        }
    }
}
