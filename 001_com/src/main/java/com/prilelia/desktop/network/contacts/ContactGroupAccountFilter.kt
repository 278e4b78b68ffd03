/*
 * Predicate that keeps contact groups whose account foreign key equals the given account's primary
 * key.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactGroup

class ContactGroupAccountFilter(
    private val account: Account
) : (ContactGroup) -> Boolean {
    override fun invoke(contactGroup: ContactGroup): Boolean {
        return contactGroup.fkAccount == account.pk
    }
}
