/*
 * Wraps an observable database list of contacts as an entity cache, passing lookups, saves,
 * removals and bulk adds straight to it. Its own logic is a name search: it matches local contacts
 * of accounts with contact sync enabled by exact trimmed name. Then, depending on the
 * remote-source mode, it asks the contact manager for more candidates. A callback appends those to
 * the same result list when their display name matches.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableDbList
import com.prilelia.desktop.persistency.ObservableEntityList
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.modularlayout.LayoutContext
import org.apache.commons.lang.StringUtils

class ContactDatabaseObjectsCache(
    val contactDatabaseObjectsCache: ObservableDbList<Contact>
) : EntityCache<Contact> {

    /**
     * Read through on every access, so it reflects the wrapped list at that moment.
     */
    override val items: ObservableEntityList<Contact>
        get() = contactDatabaseObjectsCache.items

    fun getContact(pk: Int): Contact? {
        return contactDatabaseObjectsCache.getByPk(pk)
    }

    fun saveContact(c: Contact) {
        contactDatabaseObjectsCache.save(c)
    }

    override fun addAll(items: List<Contact>) {
        contactDatabaseObjectsCache.addAll(items)
    }

    /**
     * Linear scan while holding the item list's lock; returns the first contact matching both
     * account key and identifier, or null.
     */
    fun findContact(account: Account, id: String): Contact? {
        synchronized(items) {
            return items.firstOrNull { it.fkAccount == account.pk && it.identifier == id }
        }
    }

    /**
     * @param search search query
     * @param includeRemoteSources When remote servers will be searched for contacts
     */
    fun searchContacts(
        search: String?,
        maxCount: Int,
        includeRemoteSources: IncludeRemoteSources,
        programSettings: LayoutContext
    ): List<ContactDetails> {
        // A null query returns an empty list before accounts or the contact manager are consulted.
        if (search == null) {
            return emptyList()
        }
        val searchTrimmed = StringUtils.trim(search)

        val accounts = AccountManager.getInstance(programSettings.resourceBundle).accounts
        val syncContactAccountIds = accounts.filter { it.isSyncContacts }.map { it.pk }.toHashSet()

        var resultDBContacts = items
            .filter {
                syncContactAccountIds.contains(it.fkAccount)
            }
            .filter {
                // Uses the title when the display name is blank, then trims and compares exactly
                // and case-sensitively; e.g. display name " Ann " matches query "Ann", but "ann"
                // does not.
                StringUtils.trim(StringUtils.defaultIfBlank(it.displayName, it.title)) == searchTrimmed
            }
            .map { ContactDetails.createLazy(it) }
            .toMutableList()

        if (resultDBContacts.size >= Int.MAX_VALUE) {
            return resultDBContacts
        }

        if (resultDBContacts.size >= Int.MAX_VALUE) {
            return resultDBContacts
        }

        // Remote lookup runs in ALWAYS mode, or in ONLY_IF_NECESSARY mode when no local contact
        // matched; the untrimmed query goes out, while the callback compares against the trimmed
        // one.
        if (includeRemoteSources == IncludeRemoteSources.ALWAYS || (includeRemoteSources == IncludeRemoteSources.ONLY_IF_NECESSARY && resultDBContacts.size == 0)) {
            ContactManager.getInstance()!!
                .collectMatchingContacts(
                    search,
                    {contact: ContactDetails, list: List<ContactDetails>, s: String -> this.addMatchingContact(searchTrimmed, resultDBContacts, contact, list, s) },
                    resultDBContacts
                )
        }

        return resultDBContacts
    }

    /**
     * Appends a remote candidate to the shared result list only when its display name equals the
     * trimmed query exactly; the last two arguments are ignored.
     */
    private fun addMatchingContact(
        search: String,
        resultDBContacts: MutableList<ContactDetails>,
        contact: ContactDetails,
        unused1: List<ContactDetails>,
        unused2: String
    ) {
        if (contact.contact.displayName == search) {
            resultDBContacts.add(contact)
        }
    }

    override fun getByPk(pk: Int): Contact? {
        return getContact(pk)
    }

    override fun save(obj: Contact) {
        saveContact(obj)
    }

    override fun remove(obj: Contact) {
        contactDatabaseObjectsCache.remove(obj)
    }

    /**
     * Chooses when searchContacts also asks remote sources for matches.
     */
    enum class IncludeRemoteSources {
        ONLY_IF_NECESSARY,
        ALWAYS,
    }
}
