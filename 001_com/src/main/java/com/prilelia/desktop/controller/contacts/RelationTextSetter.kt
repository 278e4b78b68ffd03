/*
 * Writes each edited string, possibly null, into the bound relation's text.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

internal class RelationTextSetter(
        private val relation: ContactRelation) : (String?) -> Unit {
    override fun invoke(s: String?) {
        relation.text = s
    }
}
