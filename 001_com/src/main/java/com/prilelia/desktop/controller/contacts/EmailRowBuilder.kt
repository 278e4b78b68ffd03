/*
 * Builds the editing row for one email address. The row holds a primary checkbox shared through
 * the controller's selectedEmail property, a rel combo box with a free-text fallback, an optional
 * display-name field and an address field. Each control writes back into the ContactEmail through
 * its own setter.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactEmail
import javafx.scene.layout.Pane

internal class EmailRowBuilder(
    private val controller: ContactEditController) : (ContactEmail) -> Pane {

  override fun invoke(email: ContactEmail): Pane =
      controller.createLabelEditGridPane(controller.firstColWidth - 31.0).apply {
        addLabeledEntry(
            controller.getResourceString("email"),
            ContactEditController.createRow(
                controller.getCheckBox(controller.getResourceString("primary"), email.prim,
                    controller.selectedEmail, email, PrimaryFlagSetter(email)),
                controller.getRelComboBox(controller.getResourceString("rel"), email.rel,
                    ContactEmail.getAvailableRel(), EmailRelLabelProvider(controller),
                    EmailRelSetter(email), otherText = email.label,
                    setOtherText = EmailLabelSetter(email), otherLabel = "http://schemas.google.com/g/2005#other"),
                controller.optionalTextField(
                    controller.getTextField(email.displayName, EmailDisplayNameSetter(email))
                        .withPrompt(controller.getResourceString("displayname"))),
                controller.getTextField(email.address, EmailAddressSetter(email))
                    .withPrompt(controller.getResourceString("emailaddress"))))
        // A primary email registers itself as the selected one, so if several primary rows are
        // built, the last one built wins.
        if (email.prim) {
          controller.selectedEmail.set(email)
        }
      }
}
