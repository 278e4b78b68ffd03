/*
 * Shows a context menu over the contact photo with a remove item and a cancel item. Choosing
 * remove clears the controller's photo bytes and decoded image, raises uploadPhoto, the same flag
 * ImagePickHandler sets after loading a new picture, and shows the unknown-person placeholder
 * instead.
 */
package com.prilelia.desktop.controller.contacts

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent

import com.prilelia.desktop.network.contacts.ContactManager

internal class ImageContextMenuHandler(
    private val controller: ContactEditController,
    private val imageView: ImageView
) : EventHandler<Event> {
    private fun clearImage(
        controller: ContactEditController,
        imageView: ImageView,
        event: ActionEvent
    ) {
        controller.photoBytes = null
        controller.photo = null
        controller.uploadPhoto = true
        imageView.image = ContactManager.getUnknownPersonImage()
    }

    override fun handle(event: Event) {
        // The cast throws ClassCastException if this handler receives any event that is not a
        // context menu event.
        val e = event as ContextMenuEvent
        val contextMenu = ContextMenu()

        val removeItem = MenuItem(controller.getResourceString("remove"))
        removeItem.onAction = EventHandler<ActionEvent> { event: ActionEvent ->
            clearImage(
                controller,
                imageView,
                event
            )
        }
        contextMenu.items.add(removeItem)
        contextMenu.items.add(SeparatorMenuItem())
        // Cancel has no action handler; choosing it only closes the menu.
        contextMenu.items.add(MenuItem(controller.getResourceString("cancel")))
        // The menu is anchored to the image view and opens at the screen position of the
        // triggering event.
        contextMenu.show(imageView as Node, e.screenX, e.screenY)
        // Consuming the event keeps it from reaching parent nodes.
        e.consume()
    }
}
