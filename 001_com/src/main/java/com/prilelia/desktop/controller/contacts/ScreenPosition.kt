/*
 * Holds screen coordinates taken from a mouse event or a button's top-left corner.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.control.Button
import javafx.scene.input.MouseEvent

class ScreenPosition {
    val screenX: Double
    val screenY: Double

    /**
     * Uses the event's screen position, not its scene position.
     */
    constructor(mouseEvent: MouseEvent) {
        screenX = mouseEvent.screenX
        screenY = mouseEvent.screenY
    }

    constructor(button: Button) {
        val point = button.localToScreen(0.0, 0.0)
        screenX = point.x
        screenY = point.y
    }
}
