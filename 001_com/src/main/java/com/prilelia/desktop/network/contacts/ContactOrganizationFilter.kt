/*
 * Predicate rejecting contact organizations whose contact key is in the given set; keeps all
 * others.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactOrganization

class ContactOrganizationFilter(
    private val ids: Set<Int>
): (ContactOrganization) -> Boolean {
    override fun invoke(it: ContactOrganization): Boolean {
        return !ids.contains(it.fkContact)
    }
}
