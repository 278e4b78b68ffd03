/*
 * A predicate that is true for a contact-group link whose fkContactGroup equals the target group's
 * pk.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactInGroup

internal class GroupEqualityPredicate(private val target: ContactGroup) : (ContactInGroup) -> Boolean {
  override fun invoke(p1: ContactInGroup): Boolean = p1.fkContactGroup == target.pk
}
