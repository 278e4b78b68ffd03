/*
 * Predicate rejecting structured postal addresses whose contact key is in the given set; an empty
 * set keeps every address.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

class ContactPostalAddressFilter(
    private val ids: Set<Int>
): (ContactStructuredPostalAddress) -> Boolean {
    override fun invoke(it: ContactStructuredPostalAddress): Boolean {
        return !ids.contains(it.fkContact)
    }
}
