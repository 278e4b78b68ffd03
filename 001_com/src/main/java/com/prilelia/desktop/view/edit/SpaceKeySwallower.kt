/*
 * Event filter that consumes key-pressed events for the space key and lets every other event pass
 * untouched.
 */
package com.prilelia.desktop.view.edit

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal object SpaceKeySwallower : EventHandler<Event>
{
    override fun handle(event: Event)
    {
        // The cast throws for non-key events, so this must only be registered for key event types,
        // as TextAreaWithHTML does with KEY_PRESSED.
        val keyEvent = event as KeyEvent
        if (keyEvent.eventType === KeyEvent.KEY_PRESSED && keyEvent.code === KeyCode.SPACE) {
            keyEvent.consume()
        }
    }
}
