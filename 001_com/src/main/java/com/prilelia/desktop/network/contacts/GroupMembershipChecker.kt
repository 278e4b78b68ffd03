/*
 * Tells whether a contact belongs to a group by fetching that contact's group links and looking
 * for one with the group's pk; each call scans all links.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup

internal class GroupMembershipChecker(private val owner: ContactManager, private val group: ContactGroup) : (Contact) -> Boolean {
    override fun invoke(contact: Contact) = owner.contactGroupLinks.getBatch(contact.pk).firstOrNull { it.fkContactGroup == group.pk } != null
}
