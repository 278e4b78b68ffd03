/*
 * Predicate rejecting contact relations whose contact key is in the given set; keeps all others.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactRelation

class ContactRelationFilter(
    private val ids: Set<Int>
): (ContactRelation) -> Boolean {
    override fun invoke(it: ContactRelation): Boolean {
        return !ids.contains(it.fkContact)
    }
}
