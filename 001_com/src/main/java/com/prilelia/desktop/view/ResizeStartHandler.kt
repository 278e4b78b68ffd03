/*
 * Records the mouse's screen position and the text area's current size when a resize drag starts;
 * both drag handlers measure from these values.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

internal class ResizeStartHandler(private val area: ResizableTextArea) : EventHandler<Event> {

    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent
        area.dragStartPoint = Point2D(mouseEvent.screenX, mouseEvent.screenY)
        area.dragStartSize = Point2D(area.textArea.width, area.textArea.height)
    }

}
