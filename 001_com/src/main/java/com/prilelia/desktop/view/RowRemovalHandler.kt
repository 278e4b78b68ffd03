package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler

internal class RowRemovalHandler<T : Event>(private val group: RemoveableGroup<T>, private val rowRemovedListener: RowRemovalListener<T>?, private val node: T) : EventHandler<Event> {

    override fun handle(event: Event) {
        group.isDeleted = true
        group.isVisible = false
        group.isManaged = false
        rowRemovedListener?.rowRemoved(node)
    }

}
