/*
 * Builds one editable instant-messaging row: a primary checkbox, a relation combo, a protocol
 * combo and an address field, laid out as a single labeled row. Every control gets a setter bound
 * to the same ContactIM, so edits flow straight back into that object. Each row built by this
 * builder receives the controller's single selectedIM property, so all IM rows share one primary
 * selection.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.foundation.withPrompt

import javafx.scene.Node
import javafx.scene.layout.Pane

internal class IMRowBuilder(private val controller: ContactEditController) : (ContactIM) -> Pane {
    override fun invoke(contactIM: ContactIM): Pane {
        val pane = controller
            .createLabelEditGridPane(controller.firstColWidth - 31)
        val primaryLabel = controller.getResourceString("primary")
        // The checkbox gets both the shared selectedIM property and this row's ContactIM, besides
        // the setter for the prim flag.
        val primary: Node = controller.getCheckBox(
            primaryLabel,
            contactIM.prim,
            controller.selectedIM,
            contactIM,
            IMPrimarySetter(contactIM)
        )
        val rel = controller.getResourceString("rel")
        val imCombo = controller.getRelComboBox(
            rel,
            contactIM.rel,
            ContactIM.getAvailableRel(),
            IMRelLabeler(controller),
            IMRelSetter(contactIM),
            false,
            "http://schemas.google.com/g/2005#other",
            contactIM.label,
            IMLabelSetter(contactIM)
        )
        val protocol = controller.getResourceString("protocol")
        // Unlike the relation combo, this one is passed true and gets no fallback relation or
        // label arguments.
        val protocolCombo: Node = controller.getRelComboBox(
            protocol,
            contactIM.protocol,
            ContactIM.getAvailableProtocols(),
            IMProtocolLabeler(controller),
            IMProtocolSetter(contactIM),
            true
        )
        val imAddress = controller.getTextField(contactIM.address, IMAddressSetter(contactIM))
            .withPrompt(controller.getResourceString("address"))
        val hbox = ContactEditController.createRow(primary, imCombo, protocolCombo, imAddress)
        // The row label is the literal "IM" rather than a resource string, so it is not
        // translated.
        pane.addLabeledEntry("IM", hbox)

        // Seeding selectedIM after the row is built makes a primary entry the shared selection; if
        // several entries are flagged primary, the last one built wins.
        if (contactIM.prim) {
            controller.selectedIM.set(contactIM)
        }
        return pane
    }
}
