/*
 * Builds a new message context menu on every context-menu request from the current message
 * selection, window and selected label, then shows it at the pointer's screen position.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class ContextMenuHandler internal constructor(private val listView: MailListView) :
    EventHandler<Event> {
    override fun handle(event: Event) {
        var event = event as ContextMenuEvent
        val settings = listView.programSettings
        val selectedItems = listView.listViewMails.selectionModel.selectedItems
        val window = listView.listViewMails.scene.window
        val menu = MailMessageContextMenu(
            settings, selectedItems, window,
            listView.comboLabel.selectionModel.selectedItem
        ).createMenu()

        menu.show(listView.listView, event.screenX, event.screenY)
        // Consuming the event keeps it from reaching parent handlers once the menu is shown.
        event.consume()
    }
}
