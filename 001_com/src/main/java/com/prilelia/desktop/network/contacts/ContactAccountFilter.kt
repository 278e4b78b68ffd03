/*
 * Predicate keeping contacts whose account foreign key matches the given account's primary key,
 * the same test as AccountContactFilter.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact

class ContactAccountFilter(
    private val account: Account
) : (Contact) -> Boolean {
    override fun invoke(contact: Contact): Boolean {
        return contact.fkAccount == account.pk
    }
}
