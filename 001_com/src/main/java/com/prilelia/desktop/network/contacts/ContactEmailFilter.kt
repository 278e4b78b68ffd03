/*
 * Predicate rejecting contact emails whose contact key is in the given set; keeps the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactEmail

class ContactEmailFilter(
    private val ids: Set<Int>
): (ContactEmail) -> Boolean {
    override fun invoke(it: ContactEmail): Boolean {
        return !ids.contains(it.fkContact)
    }
}
