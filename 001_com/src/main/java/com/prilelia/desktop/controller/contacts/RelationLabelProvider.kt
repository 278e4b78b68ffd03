/*
 * Turns a relation rel key into its display label via ContactRelation.getRelLabel and the program
 * resource bundle.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

internal class RelationLabelProvider(private val editController: ContactEditController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactRelation.getRelLabel(editController.programSettings.resourceBundle, rel)
    }
}
