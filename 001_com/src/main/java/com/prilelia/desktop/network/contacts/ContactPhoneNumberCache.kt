/*
 * Wraps another phone number cache, forwarding each overridden member to it and adding a lookup by
 * contact. save and remove go through addSubobject and removeSubobject, while updateEntity calls
 * the wrapped cache's save instead.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactPhoneNumberCache(
    private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactPhoneNumber>
) : DatabaseObjectsCache<ContactPhoneNumber> {
    override val items: ObservableEntityList<ContactPhoneNumber> get() = contactDatabaseObjectsCache.items

    override fun getBatch(pageSize: Int): List<ContactPhoneNumber> = contactDatabaseObjectsCache.getBatch(pageSize)

    /**
     * Contacts with a non-null _macOSContact yield an empty list without a scan; otherwise the
     * numbers whose fkContact equals contact.pk are returned, so pk 7 gives every number with
     * fkContact 7.
     */
    fun getForContact(contact: Contact): List<ContactPhoneNumber> {
        if (contact._macOSContact != null) return emptyList()
        // Reads the getter once so the lock and the filter use the same list object.
        val items = items
        synchronized(items) {
            return items.filter { it.fkContact == contact.pk }
        }
    }

    override fun addSubobject(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.addSubobject(obj)
    }

    override fun removeSubobject(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.removeSubobject(obj)
    }

    override fun addAll(obj: List<ContactPhoneNumber>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    override fun getByPk(pk: Int): ContactPhoneNumber? = contactDatabaseObjectsCache.getByPk(pk)

    override fun save(entity: ContactPhoneNumber) {
        addSubobject(entity)
    }

    override fun remove(entity: ContactPhoneNumber) {
        removeSubobject(entity)
    }

    fun updateEntity(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.save(obj)
    }
}
