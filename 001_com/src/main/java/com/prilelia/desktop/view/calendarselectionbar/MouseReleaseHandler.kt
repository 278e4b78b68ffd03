/*
 * Clears the bar's pressed flag on mouse release, so a pending DelayedToggleTask does nothing.
 */
package com.prilelia.desktop.view.calendarselectionbar

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class MouseReleaseHandler(private val bar: CalendarSelectionBar) : EventHandler<MouseEvent?> {
    override fun handle(event: MouseEvent?) {
        bar.pressed = false
    }
}
