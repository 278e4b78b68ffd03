/*
 * Builds and shows a new context menu each time the owner's node requests one. The menu has an
 * "open in" entry that opens the view chooser, then the event items supplied by DialogUtils
 * between two separators, then a cancel entry. It appears at the request's screen point, and the
 * event is consumed.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import com.prilelia.desktop.foundation.DialogUtils

internal class ContextMenuHandler<T : Event>(private val owner: EventContextMenuOwner) : EventHandler<Event> {

    override fun handle(event: Event) {
        // The handler is registered as onContextMenuRequested, so this cast holds; any other event
        // type would throw ClassCastException.
        val contextMenuEvent = event as ContextMenuEvent
        val contextMenu = ContextMenu()
        val openin = MenuItem(owner.programSettings.bundle.getString("openin"))
        openin.onAction = EventHandler {
            EventContextMenuOwner.showViewChooser(owner)
        }
        contextMenu.items.add(openin)
        contextMenu.items.add(SeparatorMenuItem())
        DialogUtils.addEventMenuItems(owner.node, owner.programSettings.bundle, owner.programSettings.actions,
                owner.programSettings.database, owner.simpleEvent, contextMenu)
        contextMenu.items.add(SeparatorMenuItem())
        val cancelItem = MenuItem(owner.programSettings.bundle.getString("cancel"))
        contextMenu.items.add(cancelItem)
        contextMenu.show(owner.node, contextMenuEvent.screenX, contextMenuEvent.screenY)
        contextMenuEvent.consume()
    }

}
