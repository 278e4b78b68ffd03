/*
 * A Runnable that passes the stored mouse event to the owner's single-click handler.
 */
package com.prilelia.desktop.view

import javafx.scene.input.MouseEvent

internal class ClickDispatchTask(private val owner: SingleDoubleClickHandler, private val event: MouseEvent) : Runnable {
    override fun run() {
        owner.singleClick.handle(event)
    }
}
