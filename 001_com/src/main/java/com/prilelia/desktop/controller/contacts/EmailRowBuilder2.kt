/*
 * Builds one editable email row: a labeled grid pane that holds a relation combo box and an
 * address text field. Each control gets a callback bound to the same ContactEmail, so edits write
 * straight back into that object. The controller supplies the column width, the localized strings
 * and the factory methods that create the controls.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.foundation.withPrompt

import javafx.scene.layout.Pane

internal class EmailRowBuilder2(private val controller: ContactEditCardDAVController) :
    (ContactEmail) -> Pane {
    override fun invoke(contactEmail: ContactEmail): Pane {
        val pane = controller
            .createLabelEditGridPane(controller.firstColWidth - 31)
        val email = controller.getResourceString("email")
        val rel = controller.getResourceString("rel")
        // Besides the relation and its setter, the combo gets a fallback relation plus the email's
        // label and a label setter, so the relation and its free-form label are edited from one
        // control.
        val emailCombo = controller.getRelComboBox(
            rel,
            contactEmail.rel,
            ContactEmail.getAvailableRel(),
            EmailRelLabelProvider2(controller),
            EmailRelSetter2(contactEmail),
            false,
            "http://schemas.google.com/g/2005#other",
            contactEmail.label,
            SetEmailLabelAction(contactEmail)
        )
        val emailAddress =
            controller.getTextField(contactEmail.address, SetEmailAddressAction(contactEmail))
                .withPrompt(controller.getResourceString("emailaddress"))
        val hbox = ContactEditController.createRow(emailCombo, emailAddress)
        pane.addLabeledEntry(email, hbox)
        return pane
    }
}
