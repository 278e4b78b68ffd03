/*
 * Predicate rejecting contact phone numbers whose contact key is in the given set; keeps all
 * others.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

class ContactPhoneNumberFilter(
    private val ids: Set<Int>
): (ContactPhoneNumber) -> Boolean {
    override fun invoke(it: ContactPhoneNumber): Boolean {
        return !ids.contains(it.fkContact)
    }
}
