/*
 * Shows a context menu at the given screen position listing the event rels the contact does not
 * have yet. Choosing an item creates a ContactEvent with that rel and passes it to the listener.
 * The only candidate is "anniversary", so once an entry with that rel exists, the menu opens
 * empty.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem

internal class EventRelMenuShower(private val controller: ContactEditExchangeController) :
    (ScreenPosition, (ContactEvent) -> Unit) -> Unit
{
    private fun createRelEvent(createdListener: (ContactEvent) -> Unit, selectedRel: String, event: ActionEvent) {
        val contactEvent = ContactEvent()
        contactEvent.rel = selectedRel
        createdListener(contactEvent)
    }

    override fun invoke(buttonContext: ScreenPosition, createdListener: (ContactEvent) -> Unit) {
        val contextMenu = ContextMenu()
        // A rel is dropped when any existing entry carries it. If eventEntries is null, the elvis
        // operator yields false and the rel is kept.
        contextMenu.items.setAll(*listOf("anniversary")
            .filter { rel -> !(controller.eventEntries?.map { it.rel }?.contains(rel) ?: false) }
            .map { rel ->
                val item = MenuItem(ContactEvent.getRelLabel(controller.programSettings.resourceBundle, rel))
                item.setOnAction { createRelEvent(createdListener, rel, it) }
                item
            }
            .toTypedArray()
        )

        // The menu is anchored to the window of the entries box, so that box must already be in a
        // scene.
        contextMenu.show(controller.vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }
}
