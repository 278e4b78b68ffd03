/*
 * Wraps another postal address cache and forwards each overridden member to it, with no lookup of
 * its own. save and remove reach the wrapped cache through addSubobject and removeSubobject,
 * whereas updateEntity calls the wrapped cache's save.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactPostalAddressCache(
    val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactStructuredPostalAddress>
) : DatabaseObjectsCache<ContactStructuredPostalAddress> {
    override val items: ObservableEntityList<ContactStructuredPostalAddress> get() = contactDatabaseObjectsCache.items

    override fun getBatch(pageSize: Int): List<ContactStructuredPostalAddress> = contactDatabaseObjectsCache.getBatch(pageSize)

    override fun addSubobject(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.addSubobject(obj)
    }

    override fun removeSubobject(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.removeSubobject(obj)
    }

    override fun addAll(obj: List<ContactStructuredPostalAddress>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    override fun getByPk(pk: Int): ContactStructuredPostalAddress? = contactDatabaseObjectsCache.getByPk(pk)

    override fun save(entity: ContactStructuredPostalAddress) {
        addSubobject(entity)
    }

    override fun remove(entity: ContactStructuredPostalAddress) {
        removeSubobject(entity)
    }

    /**
     * Goes to the wrapped cache's save rather than this class's save, which only calls
     * addSubobject.
     */
    fun updateEntity(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.save(obj)
    }
}
