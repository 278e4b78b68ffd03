/*
 * Wraps a DatabaseObjectsCache of ContactEmail by delegation, adding email-named save and remove
 * wrappers plus a lookup of one contact's addresses.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail

class ContactEmailCache(private val cache: DatabaseObjectsCache<ContactEmail>)
    : DatabaseObjectsCache<ContactEmail> by cache {
    fun saveEmail(obj: ContactEmail) {
        save(obj)
    }

    fun removeEmail(obj: ContactEmail) {
        remove(obj)
    }

    fun getEmailsForContact(contact: Contact): List<ContactEmail> {
        // A contact with a _macOSContact gets an empty list without touching the cache; any other
        // contact is looked up by its pk through getBatch.
        if (contact._macOSContact != null) {
            return listOf()
        }
        return getBatch(contact.pk)
    }
}
