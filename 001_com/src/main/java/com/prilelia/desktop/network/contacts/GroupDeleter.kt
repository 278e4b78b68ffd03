/*
 * Deletes a contact group in two steps: first every membership link pointing at the group is
 * removed from the owner's link list, then the group entity is deleted from the database.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.persistency.Database

internal class GroupDeleter(private val owner: ContactManager) : (ContactGroup) -> Unit {
    override fun invoke(contactGroup: ContactGroup) {
        owner.contactGroupLinks.items.removeIf(GroupMembershipPredicate(contactGroup))
        Database.getInstance().deleteEntity(contactGroup)
    }
}
