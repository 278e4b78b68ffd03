/*
 * Builds the edit row for one relation: a localized label of its rel beside a text field, prompted
 * for a name, whose edits go to the relation's text.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactRelation

import javafx.scene.control.Label
import javafx.scene.layout.Pane

internal class RelationEntryBuilder(
        private val controller: ContactEditExchangeController) : (ContactRelation) -> Pane {
    override fun invoke(relation: ContactRelation): Pane {
        val relationPane = controller.createLabelGridPane(controller.firstColWidth - 31)
        relationPane.addLabeledEntry(
                controller.getString("relation"),
                controller.createHBox(
                        Label(ContactRelation.getRelLabel(controller.programSettings.resourceBundle, relation.rel)),
                        controller.getTextField(relation.text, RelationTextSetter(relation)).withPrompt(controller.getString("name"))))
        return relationPane
    }
}
