/*
 * Builds the editor row for one phone number. It is a labeled grid entry whose single row holds a
 * primary checkbox, a rel combo box with a custom label, and the number text field. Each control
 * writes back through its own updater.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber
import javafx.scene.layout.Pane

internal class PhoneNumberRowBuilder(private val editController: ContactEditController) : (ContactPhoneNumber) -> Pane {

    override fun invoke(contactPhoneNumber: ContactPhoneNumber): Pane {
        // The grid width is 31 less than the controller's first column width.
        val leg = editController.createLabelEditGridPane(editController.firstColWidth - 31.0)
        leg.addLabeledEntry(editController.getResourceString("phone"),
            ContactEditController.createRow(
                editController.getCheckBox(
                    editController.getResourceString("primary"),
                    contactPhoneNumber.prim,
                    editController.selectedPhoneNumber,
                    contactPhoneNumber,
                    PrimaryToggleUpdater(contactPhoneNumber)),
                editController.getRelComboBox(editController.getResourceString("rel"), contactPhoneNumber.rel, ContactPhoneNumber.getAvailableRel(),
                    PhoneRelLabelProvider(editController),
                    PhoneRelUpdater(contactPhoneNumber),
                    true, "http://schemas.google.com/g/2005#other", contactPhoneNumber.label, PhoneLabelUpdater(contactPhoneNumber)),
                editController.getTextField(contactPhoneNumber.text, PhoneTextUpdater(contactPhoneNumber))
            )
        )
        // A primary number claims the shared selectedPhoneNumber property when it is built. If
        // several numbers are flagged prim, the last one built wins.
        if (contactPhoneNumber.prim) {
            editController.selectedPhoneNumber.set(contactPhoneNumber)
        }
        return leg
    }

}
