/*
 * Reconciles one contact's group memberships against a received group list. A new group gets a
 * link row added to the manager's group links. A dropped link is removed from them. In both cases
 * the group identifier is appended to the caller's list, and updates change nothing. A removed
 * link whose group is no longer in the group cache adds no identifier.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.view.contacts.ContactDetails

class ContactGroupSyncCallback(
    private val contact: ContactDetails,
    private val sync: ContactManager,
    private val identifiers: MutableList<String>
): ListSyncCallback<ContactGroup, ContactInGroup> {
    override fun onUpdated(received: ContactGroup, inDb: ContactInGroup) {
    }

    override fun onAdded(received: ContactGroup) {
        val g = ContactInGroup()
        g.fkContact = contact.contact.pk
        g.fkContactGroup = received.pk
        sync.contactGroupLinks.addSubobject(g)

        identifiers.add(received.identifier)
    }

    override fun matches(received: ContactGroup, inDb: ContactInGroup): Boolean {
        // A received group matches a stored link when its primary key equals the link's group key.
        return received.pk == inDb.fkContactGroup
    }

    override fun onRemoved(inDb: ContactInGroup) {
        sync.contactGroupLinks.removeSubobject(inDb)

        val contactGroup = sync.groupCache.getByPk(inDb.fkContactGroup)
        if (contactGroup != null) {
            identifiers.add(contactGroup.identifier)
        }
    }
}
