/*
 * Builds the editor row for one related person. A rel combo box with a custom label option and a
 * name text field sit side by side in one labeled entry.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactRelation
import javafx.scene.layout.Pane

internal class RelationRowBuilder(private val editController: ContactEditController) : (ContactRelation) -> Pane {
    override fun invoke(contactRelation: ContactRelation): Pane {
        val leg = editController.createLabelEditGridPane(editController.firstColWidth - 31.0)
        leg.addLabeledEntry(editController.getResourceString("relation"),
            ContactEditController.createRow(
                editController.getRelComboBox(editController.getResourceString("rel"), contactRelation.rel, ContactRelation.getAvailableRel(),
                    RelationLabelProvider(editController),
                    RelationRelUpdater(contactRelation),
                    false, "other", contactRelation.label, RelationLabelUpdater(contactRelation)),
                    editController.getTextField(contactRelation.text, RelationTextUpdater(contactRelation)).withPrompt(
                    editController.getResourceString("name")
                )
            )
        )
        return leg
    }
}
