/*
 * Shows a context menu at a screen position listing the phone number kinds not yet in use.
 * Choosing one creates a ContactPhoneNumber with that kind's name as its label and hands it to the
 * listener.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem

import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey

internal class PhoneNumberMenuBuilder(
        private val controller: ContactEditExchangeController
) : (ScreenPosition, (ContactPhoneNumber) -> Unit) -> Unit {

    override fun invoke(
            buttonContext: ScreenPosition,
            createdListener: (ContactPhoneNumber) -> Unit
    ) {
        val menu = ContextMenu()
        (PhoneNumberKey.values().map {
            it.name
        }.filterNot { name ->
            controller.phoneEntries?.any {
                it.label == name
            } == true
        }).map { name ->
            MenuItem(ContactPhoneNumber.getExchangeLabel(controller.programSettings.resourceBundle, name)).also {
                it.onAction = EventHandler { event: ActionEvent ->
                    val number = ContactPhoneNumber()
                    number.label = name
                    createdListener(number)
                }
            }
        }.toTypedArray().also { menu.items.setAll(*it) }
        // The menu is anchored to the window of vBoxEntries' scene.
        menu.show(controller.vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }
}
