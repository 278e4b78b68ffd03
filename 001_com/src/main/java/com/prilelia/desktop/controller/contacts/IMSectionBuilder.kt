/*
 * Builds the pane for one instant-messaging entry: a single "IM" row holding a prompted text
 * field, with edits written back to the entry's address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactIM
import javafx.scene.layout.Pane

internal class IMSectionBuilder(private val controller: ContactEditExchangeController) :
    (ContactIM) -> Pane
{
    override fun invoke(contactIM: ContactIM): Pane {
        val contactPane = controller.createLabelGridPane(controller.firstColWidth - 31)
        contactPane.addLabeledEntry(
            "IM",
            controller.createHBox(
                    controller.getTextField(
                        contactIM.address,
                        { contactIM.address = it }
                    ).withPrompt(
                    controller.getString("address")
                )
            )
        )

        // A primary entry becomes the controller's selected IM. If several primary entries are
        // built, the last one built stays selected.
        if (contactIM.prim) {
            controller.selectedIm.set(contactIM)
        }

        return contactPane
    }
}
