/*
 * Predicate rejecting contact IM entries whose contact key is in the given set; keeps the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactIM

class ContactImFilter(
    private val ids: Set<Int>
): (ContactIM) -> Boolean {
    override fun invoke(it: ContactIM): Boolean {
        return !ids.contains(it.fkContact)
    }
}
