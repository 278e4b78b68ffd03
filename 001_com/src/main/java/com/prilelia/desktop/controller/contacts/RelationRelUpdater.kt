/*
 * Callback that writes the chosen, possibly null rel into the bound ContactRelation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

internal class RelationRelUpdater(private val relation: ContactRelation) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        relation.rel = p1
    }
}
