/*
 * Wraps a DatabaseObjectsCache of ContactIM rows and passes every cache call on to the wrapped
 * instance. It adds findByContact, which lists the rows that belong to one contact.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactIM

class ContactIMCache(private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactIM>) :
    DatabaseObjectsCache<ContactIM> by contactDatabaseObjectsCache {

    override fun getBatch(batch: Int) = contactDatabaseObjectsCache.getBatch(batch)

    override fun addAll(obj: List<ContactIM>) = contactDatabaseObjectsCache.addAll(obj)

    fun findByContact(contact: Contact): List<ContactIM> =
        if (contact._macOSContact != null) {
            emptyList()
        } else {
            synchronized(items) {
                items.filter { it.fkContact == contact.pk }
            }
        }

    override fun addSubobject(obj: ContactIM) = contactDatabaseObjectsCache.addSubobject(obj)

    override fun removeSubobject(obj: ContactIM) = contactDatabaseObjectsCache.removeSubobject(obj)
}
