/*
 * Wraps another website cache, forwarding each overridden member to it and adding a per-contact
 * lookup that filters the shared items list. save and remove go through addSubobject and
 * removeSubobject, while updateEntity calls the wrapped cache's save.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactWebsiteCache(private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactWebsite>) :
    DatabaseObjectsCache<ContactWebsite> {
    override val items: ObservableEntityList<ContactWebsite> get() = contactDatabaseObjectsCache.items

    override fun getBatch(pageSize: Int): List<ContactWebsite> = contactDatabaseObjectsCache.getBatch(pageSize)

    override fun addSubobject(obj: ContactWebsite) {
        contactDatabaseObjectsCache.addSubobject(obj)
    }

    override fun removeSubobject(obj: ContactWebsite) {
        contactDatabaseObjectsCache.removeSubobject(obj)
    }

    override fun addAll(obj: List<ContactWebsite>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    /**
     * Returns an empty list for any contact with a non-null _macOSContact; otherwise keeps the
     * entries whose fkContact equals contact.pk.
     */
    fun getForContact(contact: Contact): List<ContactWebsite> {
        if (contact._macOSContact != null) return emptyList()
        val items = items
        // Filters while holding the list's monitor, which excludes other code that locks the same
        // list.
        synchronized(items) {
            return items.filter { it.fkContact == contact.pk }
        }
    }

    override fun getByPk(pk: Int): ContactWebsite? = contactDatabaseObjectsCache.getByPk(pk)

    override fun save(entity: ContactWebsite) {
        addSubobject(entity)
    }

    override fun remove(entity: ContactWebsite) {
        removeSubobject(entity)
    }

    fun updateEntity(obj: ContactWebsite) {
        contactDatabaseObjectsCache.save(obj)
    }
}
