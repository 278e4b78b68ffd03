/*
 * Builds the edit pane for one phone number: a combined row pairing a rel combo box with the
 * number's text field, then a separate Uri entry. Values are read from the ContactPhoneNumber when
 * the pane is built, and each control writes back through its own setter object, so edits change
 * the model directly.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber
import javafx.scene.layout.Pane

internal class PhoneNumberRowFactory(private val controller: ContactEditCardDAVController) : (ContactPhoneNumber) -> Pane {
    // Phone
    override fun invoke(contactPhoneNumber: ContactPhoneNumber): Pane {
        return controller.createLabelEditGridPane(
                controller.firstColWidth - 31.0
        ).apply {
            // The rel combo box lists the phone rel values, labels them through
            // PhoneRelLabelProvider2 and also carries the free label with its setter; it passes
            // true where the postal rel entry passes false.
            addLabeledEntry(
                    controller.getResourceString("phone"),
                    ContactEditController.createRow(
                            controller.getRelComboBox(
                                    controller.getResourceString("rel"),
                                    contactPhoneNumber.rel,
                                    ContactPhoneNumber.getAvailableRel(),
                                    PhoneRelLabelProvider2(controller),
                                    PhoneRelSetter(contactPhoneNumber),
                                    true,
                                    "http://schemas.google.com/g/2005#other",
                                    contactPhoneNumber.label,
                                    PhoneLabelSetter(contactPhoneNumber)
                            ),
                            controller.getTextField(
                                    contactPhoneNumber.text,
                                    PhoneTextSetter(contactPhoneNumber)
                            )
                    )
            )

            // The Uri caption is a literal string, not looked up through getResourceString.
            addLabeledEntry(
                    "Uri",
                    contactPhoneNumber.uri,
                    PhoneUriSetter(contactPhoneNumber)
            )
        }
    }
}
