package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactPostalAddressCache(
    val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactStructuredPostalAddress>
) : DatabaseObjectsCache<ContactStructuredPostalAddress> {
    override fun getItems(): ObservableEntityList<ContactStructuredPostalAddress> = contactDatabaseObjectsCache.getItems()

    override fun getBatch(pageSize: Int): List<ContactStructuredPostalAddress> = contactDatabaseObjectsCache.getBatch(pageSize)

    fun insert(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.insertEntity(obj)
    }

    fun delete(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.deleteEntity(obj)
    }

    override fun addAll(obj: List<ContactStructuredPostalAddress>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    override fun getByPk(pk: Int): ContactStructuredPostalAddress? = contactDatabaseObjectsCache.getByPk(pk)

    override fun insertEntity(entity: ContactStructuredPostalAddress) {
        insert(entity)
    }

    override fun deleteEntity(entity: ContactStructuredPostalAddress) {
        delete(entity)
    }

    override fun updateEntity(obj: ContactStructuredPostalAddress) {
        contactDatabaseObjectsCache.updateEntity(obj)
    }
}
