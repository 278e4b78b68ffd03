/*
 * Removes the owner's drop-target overlay from its parent when a drag leaves, undoing what
 * DragEnteredHandler added.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.Event
import javafx.event.EventHandler

internal class DragExitedHandler<T : Event> (private val owner: DropTarget): EventHandler<T> {
    override fun handle(event: T) {
        DialogUtils.removeFromParent(owner.dropTarget)
    }
}
