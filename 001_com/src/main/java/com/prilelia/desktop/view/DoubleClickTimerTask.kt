/*
 * Runs after the double-click wait. If no second click cleared the owner's flag, it posts the
 * single click to the JavaFX thread and resets the flag.
 */
package com.prilelia.desktop.view

import java.util.TimerTask

import javafx.application.Platform
import javafx.scene.input.MouseEvent

class DoubleClickTimerTask(private val owner: SingleDoubleClickHandler, private val event: MouseEvent) : TimerTask() {
    override fun run() {
        if (owner.awaitingDoubleClick) {
            Platform.runLater(ClickDispatchTask(owner, event))
            owner.awaitingDoubleClick = false
        }
    }
}
