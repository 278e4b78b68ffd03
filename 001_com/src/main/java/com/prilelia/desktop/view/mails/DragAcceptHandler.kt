/*
 * Shared handler that accepts every transfer mode for a drag, so a drop can follow, then consumes
 * the event.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

object DragAcceptHandler : EventHandler<Event> {

	override fun handle(event: Event) {
		val de = event as DragEvent
		de.acceptTransferModes(*TransferMode.ANY)
		event.consume()
	}
}
