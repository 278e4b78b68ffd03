/*
 * Stateless predicate keeping only contacts whose deleted flag is false.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact

object NotDeletedContactFilter : (Contact) -> Boolean {
    override fun invoke(contact: Contact): Boolean {
        return !contact.deleted
    }
}
