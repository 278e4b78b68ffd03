package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactWebsiteCache(private val contactDatabaseObjectsCache: DatabaseObjectsCache<ContactWebsite>) :
    DatabaseObjectsCache<ContactWebsite> {
    override fun getItems(): ObservableEntityList<ContactWebsite> = contactDatabaseObjectsCache.getItems()

    override fun getBatch(pageSize: Int): List<ContactWebsite> = contactDatabaseObjectsCache.getBatch(pageSize)

    fun insert(obj: ContactWebsite) {
        contactDatabaseObjectsCache.insertEntity(obj)
    }

    fun delete(obj: ContactWebsite) {
        contactDatabaseObjectsCache.deleteEntity(obj)
    }

    override fun addAll(obj: List<ContactWebsite>) {
        contactDatabaseObjectsCache.addAll(obj)
    }

    fun getForContact(contact: Contact): List<ContactWebsite> {
        if (contact._macOSContact != null) return emptyList()
        val items = getItems()
        synchronized(items) {
            return getItems().filter { it.fkContact == contact.pk }
        }
    }

    override fun getByPk(pk: Int): ContactWebsite? = contactDatabaseObjectsCache.getByPk(pk)

    override fun insertEntity(entity: ContactWebsite) {
        insert(entity)
    }

    override fun deleteEntity(entity: ContactWebsite) {
        delete(entity)
    }

    override fun updateEntity(obj: ContactWebsite) {
        contactDatabaseObjectsCache.updateEntity(obj)
    }
}
