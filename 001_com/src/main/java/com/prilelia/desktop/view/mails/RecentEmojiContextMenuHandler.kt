/*
 * Builds a fresh context menu on each request for the recent emoji pane. It has one "clear" item,
 * labelled from the resource bundle, and the item empties the pane. The menu is shown at the
 * event's screen position, and the event is consumed.
 */
package com.prilelia.desktop.view.mails

import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.input.ContextMenuEvent

class RecentEmojiContextMenuHandler(private val resourceBundle: ResourceBundle, private val emojiPane: RecentEmojiPane): EventHandler<ContextMenuEvent> {
    override fun handle(event: ContextMenuEvent) {
        val menu = ContextMenu()

        val clearItem = MenuItem(resourceBundle.getString("clear"))
        clearItem.onAction = EventHandler { onClearClicked(emojiPane, it) }
        menu.items.add(clearItem)

        menu.show(emojiPane.pane, event.screenX, event.screenY)
        event.consume()
    }

    private fun onClearClicked(emojiPane: RecentEmojiPane, event: ActionEvent) {
        emojiPane.resetPane()
    }

}
