/*
 * On drag entry, sizes the owner's drop-target overlay to the watched region and appends it to the
 * region's parent, which must be a Pane or the cast throws.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.scene.layout.Region

internal class DragEnteredHandler<T : Event> (private val owner: DropTarget, private val region: Region): EventHandler<T> {
    override fun handle(event: T) {
        owner.dropTarget.prefWidth = region.width
        owner.dropTarget.prefHeight = region.height
        (region.parent as Pane).children.add(owner.dropTarget)
    }
}
