/*
 * Predicate rejecting group links whose contact key is in the given set; keeps the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactInGroup

class ContactInGroupFilter(
    private val ids: Set<Int>
): (ContactInGroup) -> Boolean {
    override fun invoke(it: ContactInGroup): Boolean {
        return !ids.contains(it.fkContact)
    }
}
