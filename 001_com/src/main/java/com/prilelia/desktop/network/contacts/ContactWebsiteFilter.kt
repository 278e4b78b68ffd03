/*
 * Predicate rejecting contact websites whose contact key is in the given set; keeps the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactWebsite

class ContactWebsiteFilter(
    private val ids: Set<Int>
): (ContactWebsite) -> Boolean {
    override fun invoke(it: ContactWebsite): Boolean {
        return !ids.contains(it.fkContact)
    }
}
