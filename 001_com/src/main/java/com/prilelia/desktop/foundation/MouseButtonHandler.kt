/*
 * Routes mouse events to two overridable hooks by button. Primary and secondary clicks reach their
 * own hook, while null events and any other button, such as the middle one, are ignored.
 */
package com.prilelia.desktop.foundation

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

open class MouseButtonHandler : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent?) {
        if (event == null) return
        if (event.button == MouseButton.PRIMARY) {
            onPrimaryClick(event)
        } else if (event.button == MouseButton.SECONDARY) {
            onSecondaryClick(event)
        }
    }

    open fun onPrimaryClick(event: MouseEvent) {
    }

    open fun onSecondaryClick(event: MouseEvent) {
    }

}
