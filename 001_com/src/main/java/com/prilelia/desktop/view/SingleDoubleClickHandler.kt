/*
 * Tells single from double primary clicks. A first click sets awaitingDoubleClick and schedules a
 * DoubleClickTimerTask after 200 ms, and that task runs the single-click handler only if the flag
 * is still set. A later click clears the flag and runs the double-click handler on the JavaFX
 * thread.
 */
package com.prilelia.desktop.view

import java.util.Timer

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

class SingleDoubleClickHandler(internal val singleClick: EventHandler<MouseEvent>, private val doubleClick: EventHandler<MouseEvent>) : EventHandler<MouseEvent> {

    internal var awaitingDoubleClick = false

    override fun handle(event: MouseEvent) {
        if (event.button == MouseButton.PRIMARY) {
            if (event.clickCount == 1) {
                awaitingDoubleClick = true
                // Each first click creates a new Timer thread named DoubleClickWait.
                val timer = Timer("DoubleClickWait")
                timer.schedule(DoubleClickTimerTask(this, event), 200)
            } else {
                // Clearing the flag makes the pending timer task skip the single-click handler.
                awaitingDoubleClick = false
                Platform.runLater {
                    doubleClick.handle(event)
                }
                event.consume()
            }
        }
    }

}
