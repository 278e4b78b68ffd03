/*
 * Creates a fresh ContactRelation with default values on every invocation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

internal object RelationFactory : () -> ContactRelation {
    override fun invoke(): ContactRelation = ContactRelation()
}
