/*
 * Handles drag events over a region and calls the previous or next action when a dragged node
 * lingers near the left or right edge. The calls are passed to a LogMemSync instance with a 750 ms
 * interval.
 */
package com.prilelia.desktop.view.dragscroll

import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.notshared.LogMemSync
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.Region

class DragEdgeScroller(private val region: Region, onPrev: () -> Unit, onNext: () -> Unit) : EventHandler<DragEvent> {
    private val delayedRunner = LogMemSync()
    private var armed = false
    /**
     * Width in pixels of each edge zone, measured from the region's sides.
     */
    private val edgeWidth = 50
    private val delayMillis = 750L
    private val onPrev: () -> Unit
    private val onNext: () -> Unit
    
    init {
        this.onNext = onNext
        this.onPrev = onPrev
    }

    override fun handle(event: DragEvent) {
        // Every transfer mode is accepted, whether or not a node is being dragged.
        event.acceptTransferModes(*TransferMode.ANY)
        // Only drags that have a node in DragDropContainer trigger edge scrolling; all other drags
        // are still accepted and consumed.
        if (DragDropContainer.draggedNode != null) {
            // Edge scrolling is armed once the pointer has been in the inner area and disarmed when it leaves the region
            if (event.getX() >= edgeWidth && event.getX() <= region.width - edgeWidth) {
                armed = true
            } else if (event.getX() < 0 || event.getX() > region.width) {
                armed = false
            }
            // Example with width 400: a drag that reaches x = 200 becomes armed, then x = 30 calls
            // onPrev and x = 370 calls onNext. A drag entering straight at x = 20 does not call
            // anything until it has passed through 50 to 350. Regions narrower than 100 pixels
            // have no inner area, so they never arm.
            if (armed) {
                if (event.getX() < edgeWidth) {
                    delayedRunner.runThrottled(delayMillis, onPrev)
                }
                if (event.getX() > region.width - edgeWidth) {
                    delayedRunner.runThrottled(delayMillis, onNext)
                }
            }
        }
        // Consumed in every case.
        event.consume()
    }
}
