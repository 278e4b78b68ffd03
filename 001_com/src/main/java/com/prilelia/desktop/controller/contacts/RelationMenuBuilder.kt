/*
 * Opens a context menu at a screen position offering relation kinds. The chosen kind becomes the
 * rel of a new ContactRelation, which is passed to the listener.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactRelation

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem

internal class RelationMenuBuilder(
        private val controller: ContactEditExchangeController
) : (ScreenPosition, (ContactRelation) -> Unit) -> Unit {

    override fun invoke(
            buttonContext: ScreenPosition,
            createdListener: (ContactRelation) -> Unit
    ) {
        val menu = ContextMenu()
        arrayOf("spouse", "child").filter {
            // "child" is always offered, "spouse" only while no entry has rel "spouse", and a null
            // relationEntries shows both.
            it == "child" || (controller.relationEntries?.none { item -> item.rel == it } ?: true)
        }.map {
            MenuItem(ContactRelation.getRelLabel(controller.programSettings.resourceBundle, it)).also { menuItem ->
                menuItem.onAction = EventHandler<ActionEvent> { _: ActionEvent ->
                    val relation = ContactRelation()
                    relation.rel = it
                    createdListener(relation)
                }
            }
        }.toTypedArray().also { menu.items.setAll(*it) }
        // The menu is anchored to the window of vBoxEntries' scene, at the given screen point.
        menu.show(controller.vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }
}
