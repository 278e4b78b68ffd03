/*
 * Predicate rejecting contact events whose contact key is in the given set; keeps the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactEvent

class ContactEventFilter(
    private val ids: Set<Int>
): (ContactEvent) -> Boolean {
    override fun invoke(it: ContactEvent): Boolean {
        return !ids.contains(it.fkContact)
    }
}
