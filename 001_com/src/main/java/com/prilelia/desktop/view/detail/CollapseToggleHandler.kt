/*
 * Handles a click on a conference item's header by flipping the item's collapsed state and
 * consuming the click, then re-rendering the item in a later JavaFX pulse.
 */
package com.prilelia.desktop.view.detail

import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class CollapseToggleHandler<T : Event>(private val item: ConferenceDetailViewItem) : EventHandler<Event> {
    private fun rebuildItem(item: ConferenceDetailViewItem) {
        item.render()
    }

    override fun handle(event: Event) {
        // Any event other than a MouseEvent fails this cast with a ClassCastException.
        val me: MouseEvent = event as MouseEvent
        item.collapsed = !item.collapsed
        me.consume()
        Platform.runLater {
            rebuildItem(item)
        }
    }
}
