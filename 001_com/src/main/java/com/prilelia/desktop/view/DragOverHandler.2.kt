package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

internal object DragOverHandler : EventHandler<Event> {
    override fun handle(event: Event) {
        val dragEvent = event as DragEvent
        dragEvent.acceptTransferModes(*TransferMode.ANY)
        dragEvent.consume()
    }
}
