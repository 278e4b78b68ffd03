package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactPhoneNumberCache(
    private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactPhoneNumber>
) : DatabaseObjectsCache<ContactPhoneNumber> {
    override fun getItems(): ObservableEntityList<ContactPhoneNumber> = contactDatabaseObjectsCache.getItems()

    override fun getBatch(pageSize: Int): List<ContactPhoneNumber> = contactDatabaseObjectsCache.getBatch(pageSize)

    fun getForContact(contact: Contact): List<ContactPhoneNumber> {
        if (contact._macOSContact != null) return emptyList()
        val items = getItems()
        synchronized(items) {
            return getItems().filter { it.fkContact == contact.pk }
        }
    }

    fun insert(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.insertEntity(obj)
    }

    fun delete(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.deleteEntity(obj)
    }

    override fun addAll(obj: List<ContactPhoneNumber>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    override fun getByPk(pk: Int): ContactPhoneNumber? = contactDatabaseObjectsCache.getByPk(pk)

    override fun insertEntity(entity: ContactPhoneNumber) {
        insert(entity)
    }

    override fun deleteEntity(entity: ContactPhoneNumber) {
        delete(entity)
    }

    override fun updateEntity(obj: ContactPhoneNumber) {
        contactDatabaseObjectsCache.updateEntity(obj)
    }
}
