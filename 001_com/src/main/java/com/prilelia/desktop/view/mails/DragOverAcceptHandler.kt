/*
 * Accepts any transfer mode for drags over its node and consumes the event; non-drag events fail
 * the cast.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

object DragOverAcceptHandler : EventHandler<Event> {
    override fun handle(event: Event) {
        event as DragEvent
        event.acceptTransferModes(*TransferMode.ANY)
        event.consume()
    }
}
