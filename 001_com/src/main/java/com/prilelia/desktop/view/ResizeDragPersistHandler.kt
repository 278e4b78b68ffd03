/*
 * Does the same drag resize as ResizeDragHandler from the recorded start point and size, then
 * hands the resulting width and height to the area's sizePersist when one is set. Nothing happens
 * before a drag start is recorded.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

internal class ResizeDragPersistHandler(private val area: ResizableTextArea) : EventHandler<Event> {

    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent

        if (area.dragStartPoint == null || area.dragStartSize == null) {
            return
        }
        val currentPoint = Point2D(mouseEvent.screenX, mouseEvent.screenY)
        if (area.changeWidth) {
            // The size is the start size plus the mouse offset, never below 30; equal min and max
            // keep layout from changing it.
            area.textArea.minWidth = Math.max(30.0, area.dragStartSize!!.x + currentPoint.x - area.dragStartPoint!!.x)
            area.textArea.maxWidth = area.textArea.minWidth
            area.minWidth = area.textArea.minWidth
            area.maxWidth = area.textArea.maxWidth
        }
        if (area.changeHeight) {
            area.textArea.minHeight = Math.max(30.0, area.dragStartSize!!.y + currentPoint.y - area.dragStartPoint!!.y)
            area.textArea.maxHeight = area.textArea.minHeight
            area.minHeight = area.textArea.minHeight
            area.maxHeight = area.textArea.maxHeight
        }
        // Saves the text area's min width and height; on an axis that was not resized this is
        // whatever minimum it already had.
        area.sizePersist?.setSize(area.textArea.minWidth, area.textArea.minHeight)
    }

}
