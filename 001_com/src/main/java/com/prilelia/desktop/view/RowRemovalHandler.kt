/*
 * Removes a row visually: it flags the group deleted, hides it and takes it out of layout, then
 * tells the optional listener which node went.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Node

internal class RowRemovalHandler<T : Node>(private val group: RemoveableGroup<T>, private val rowRemovedListener: RowRemovalListener<T>?, private val node: T) : EventHandler<Event> {

    override fun handle(event: Event) {
        group.deleted = true
        group.isVisible = false
        group.isManaged = false
        rowRemovedListener?.rowRemoved(node)
    }

}
