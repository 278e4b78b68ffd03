/*
 * Opens a context menu on the photo with a remove action and a cancel item. Remove clears the
 * controller's photo bytes and Image, sets uploadPhoto just as choosing a new photo does, and
 * shows the generic unknown-person image.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.network.contacts.ContactManager
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent

internal class PhotoContextMenuHandler(private val controller: ContactEditExchangeController, private val imageView: ImageView) : EventHandler<ContextMenuEvent>
{
    private fun resetImage(controller: ContactEditExchangeController, imageView: ImageView, event: ActionEvent) {
        controller.photoBytes = null
        controller.photo = null
        controller.uploadPhoto = true
        imageView.image = ContactManager.getUnknownPersonImage()
    }

    override fun handle(event: ContextMenuEvent) {
        val menu = ContextMenu()

        menu.items.add(
            MenuItem(
                controller.getString("remove")
            ).also {
                it.setOnAction { event -> resetImage(controller, imageView, event) }
            }
        )
        menu.items.add(SeparatorMenuItem())
        // The cancel item has no action; choosing it simply closes the menu.
        menu.items.add(MenuItem(controller.getString("cancel")))

        menu.show(imageView, event.screenX, event.screenY)
        // The request is consumed so that handlers further up the scene graph do not also react to
        // it.
        event.consume()
    }
}
