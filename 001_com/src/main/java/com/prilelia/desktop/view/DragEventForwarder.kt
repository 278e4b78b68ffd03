package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

/** Forwards drag events to the drag-and-drop handler of a [DropTarget] and consumes them.  */
internal class DragEventForwarder<T : Event>(private val target: DropTarget) : EventHandler<T> {
	override fun handle(event: T) {
		// Only valid for drag event types; any other event type fails this cast with
		// ClassCastException.
		val dragEvent = event as DragEvent
		target.dragDropHandler.handle(dragEvent)
		dragEvent.consume()
	}
}
