/*
 * Predicate that rejects contacts whose account key is in the given set; an empty set keeps every
 * contact.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact

class ContactAccountSetFilter(
    private val ids: Set<Int>
): (Contact) -> Boolean {
    override fun invoke(it: Contact): Boolean {
        return !ids.contains(it.fkAccount)
    }
}
