/*
 * Callback that writes the edited, possibly null name text into the bound ContactRelation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

internal class RelationTextUpdater(private val relation: ContactRelation) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        relation.text = p1
    }
}
