/*
 * A predicate that matches contact-group links whose fkContactGroup equals the given group's pk;
 * GroupDeleter uses it to remove a group's links.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup

internal class GroupMembershipPredicate(private val group: ContactGroup) : (ContactInGroup) -> Boolean {
  override fun invoke(p1: ContactInGroup) = p1.fkContactGroup == group.pk
}
