/*
 * A shared, stateless handler that accepts copy or move for any drag over the node and consumes
 * the event.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

internal object DragOverHandler : EventHandler<Event> {
    override fun handle(event : Event) {
        event as DragEvent
        event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
        event.consume()
    }
}
