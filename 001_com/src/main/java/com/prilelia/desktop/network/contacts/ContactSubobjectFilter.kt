/*
 * Predicate that keeps only subobjects belonging to the given contact, comparing their contact key
 * with its primary key.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactSubobject

class ContactSubobjectFilter(
    private val contact: Contact
): (ContactSubobject) -> Boolean {
    override fun invoke(
        it: ContactSubobject
    ): Boolean {
        return it.fkContact == contact.pk
    }
}
