/*
 * Wraps a DatabaseObjectsCache of ContactOrganization rows and forwards getBatch, addAll,
 * addSubobject, removeSubobject and the rest of the interface to it. findByContact looks up the
 * organizations stored for one contact.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactOrganization

class ContactOrganizationCache(private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactOrganization>) :
    DatabaseObjectsCache<ContactOrganization> by contactDatabaseObjectsCache {

    override fun getBatch(batch: Int) = contactDatabaseObjectsCache.getBatch(batch)

    override fun addAll(obj: List<ContactOrganization>) = contactDatabaseObjectsCache.addAll(obj)

    fun findByContact(contact: Contact): List<ContactOrganization> =
        if (contact._macOSContact != null) {
            emptyList()
        } else {
            // The filter runs inside synchronized(items), so it shares a lock with any other code
            // that synchronizes on the same collection.
            synchronized(items) {
                items.filter { it.fkContact == contact.pk }
            }
        }

    override fun addSubobject(obj: ContactOrganization) = contactDatabaseObjectsCache.addSubobject(obj)

    override fun removeSubobject(obj: ContactOrganization) = contactDatabaseObjectsCache.removeSubobject(obj)
}
