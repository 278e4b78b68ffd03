/*
 * Builds the edit row for one e-mail: a labeled grid holding a prompted text field whose edits
 * write the ContactEmail's address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactEmail

import javafx.scene.layout.Pane

internal class ExchangeEmailFieldBuilder(
        private val controller: ContactEditExchangeController) : (ContactEmail) -> Pane {
    override fun invoke(email: ContactEmail): Pane {
        // The grid is 31 narrower than firstColWidth, as in RelationEntryBuilder.
        val emailPane = controller.createLabelGridPane(controller.firstColWidth - 31)
        emailPane.addLabeledEntry(
                controller.getString("email"),
                controller.createHBox(
                        controller.getTextField(email.address, EmailAddressSetter2(email)).withPrompt(controller.getString("emailaddress"))))
        return emailPane
    }
}
