/*
 * Syncs one contact group's membership links from a list of received contact identifiers against
 * stored Contact rows. An identifier matches a contact with exactly the same identifier. A new
 * identifier gains a ContactInGroup link to this group, and a removed contact loses every link it
 * has to this group. Updates do nothing, because a link holds only the two keys.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup

/**
 * Merges group links.
 */
class ContactGroupMerger(private val group: ContactGroup) : ListSyncCallback<String, Contact> {

    override fun onUpdated(received: String, inDb: Contact) {
        // A group link has nothing to update
    }

    override fun onAdded(received: String) {
        // An identifier with no known contact is skipped and no link is created.
        ContactManager.findContactByIdentifier(received)?.also { contact ->
            val contactInGroup = ContactInGroup().also {
                it.fkContact = contact.pk
                it.fkContactGroup = group.pk
            }
            (ContactManager.getInstance()!!.contactGroupLinks).addSubobject(contactInGroup)
        }
    }

    override fun matches(received: String, inDb: Contact) = (received == inDb.identifier)

    override fun onRemoved(inDb: Contact) {
        val id = inDb.identifier
        ContactManager.findContactByIdentifier(id)?.also { contact ->
            for (contactInGroup in ContactManager.getInstance()!!.contactGroupLinks.getBatch(contact.pk).filter { it.fkContactGroup == group.pk }) {
                (ContactManager.getInstance()!!.contactGroupLinks).removeSubobject(contactInGroup)
            }
        }
    }
}
