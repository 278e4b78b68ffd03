/*
 * Pops up a context menu at a screen position with one item per Exchange physical address key that
 * no current address entry uses as its label. Choosing an item creates a new postal address
 * labelled with that key name and hands it to the listener passed in at call time. Both arguments
 * arrive untyped and are cast, so other types throw ClassCastException.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey

internal class PostalAddressMenuBuilder(
    /**
     * Shows the context menu to add postal addresses.
     */
    private val controller: ContactEditExchangeController
) :
    (Any?, Any?) -> Unit {
    override fun invoke(buttonContext: Any?, createdListener: Any?) {
        buttonContext as ScreenPosition
        createdListener as (ContactStructuredPostalAddress) -> Unit
        val menu = ContextMenu()
        // Used labels are compared with key names. A null entry list filters nothing, and if every
        // key is already in use the menu is empty.
        menu.items.setAll(*PhysicalAddressKey.values()
            .map { it.name }
            .filter { e -> !(controller.addressEntries?.map({ it.label })?.contains(e) ?: false) }
            .map({ label ->
                val item = MenuItem(ContactStructuredPostalAddress.getExchangeLabel(
                    controller.programSettings.resourceBundle,
                    label))
                item.setOnAction { createAddressWithLabel(createdListener, label, it) }
                item
            }).toTypedArray())

        menu.show(controller.vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Adds a postal address with "label".
     */
    private fun createAddressWithLabel(
        createdListener: (ContactStructuredPostalAddress) -> Unit,
        label: String,
        event: ActionEvent
    ) {
        val structuredPostalAddress = ContactStructuredPostalAddress()
        structuredPostalAddress.label = label
        // Only the label is set here before the address goes to the listener.
        createdListener(structuredPostalAddress)
    }

}
