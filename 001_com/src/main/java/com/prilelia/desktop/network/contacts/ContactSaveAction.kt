/*
 * A function object that deletes the contact it is invoked with through the owning ContactManager.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContactSaveAction(private val owner: ContactManager) : (Contact) -> Unit {
    override fun invoke(contact: Contact) {
        owner.deleteContact(contact)
    }
}
