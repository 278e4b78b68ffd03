/*
 * Keeps a contact only if its account, looked up by key through the manager's settings, exists and
 * has contact sync enabled; an unknown account yields false.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact

class SyncedContactFilter(
    private val context: ContactManager
): (Contact) -> Boolean {
    override fun invoke(contact: Contact): Boolean {
        val account = context.programSettings.accountManager.getAccount(contact.fkAccount)
        return account?.isSyncContacts ?: false
    }
}
