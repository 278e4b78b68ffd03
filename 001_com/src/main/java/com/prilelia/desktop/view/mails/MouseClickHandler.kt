package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Event handler that acts on clicks with the left mouse button and
 * swallows clicks with the right mouse button.
 */
internal class MouseClickHandler<T: Event>(private val target: MailLabelBar) : EventHandler<Event> {

    override fun handle(event: Event) {
        // Events other than MouseEvent throw ClassCastException here.
        val mouseEvent = event as MouseEvent
        when (mouseEvent.button) {
            MouseButton.PRIMARY -> {
                target.showMessageWindow()
                mouseEvent.consume()
            }
            // A right click is consumed so it does not reach parent handlers. Other buttons pass
            // through untouched.
            MouseButton.SECONDARY -> {
                mouseEvent.consume()
            }
            else -> {
                // Just do nothing, consume nothing.
            }
        }
    }

}
