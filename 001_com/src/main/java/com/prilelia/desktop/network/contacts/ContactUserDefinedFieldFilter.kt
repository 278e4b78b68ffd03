/*
 * Predicate that drops user-defined fields whose contact key appears in the given set and keeps
 * all others; an empty set keeps every field.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactUserDefinedField

class ContactUserDefinedFieldFilter(
    private val ids: Set<Int>
): (ContactUserDefinedField) -> Boolean {
    override fun invoke(
        contactUserDefinedField: ContactUserDefinedField
    ): Boolean {
        return !ids.contains(contactUserDefinedField.fkContact)
    }
}
