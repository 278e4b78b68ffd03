/*
 * Builds a pane for one phone number. The pane has a single row, labelled with the number's label,
 * holding a boxed text field that writes edits back through PhoneTextSetter.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber
import javafx.scene.layout.Pane

internal class PhoneNumberPaneBuilder(
    private val controller: ContactEditExchangeController
) : (ContactPhoneNumber) -> Pane {
    override fun invoke(phoneNumber: ContactPhoneNumber): Pane {
        val pane = controller.createLabelGridPane(controller.firstColWidth - 31.0)

        pane.addLabeledEntry(
            phoneNumber.label,
            controller.createHBox(controller.getTextField(phoneNumber.text, PhoneTextSetter(phoneNumber)))
        )

        // A primary number becomes the controller's selected phone while its pane is built. If
        // several numbers are primary, the last pane built wins.
        if (phoneNumber.prim) {
            controller.selectedPhone.set(phoneNumber)
        }

        return pane
    }
}
