/*
 * Passes each handled event to the message's onKeyTyped; an event that is not a KeyEvent fails the
 * cast.
 */
package com.prilelia.desktop.controller

import com.prilelia.notshared.LogMemSync
import javafx.event.Event
import javafx.scene.input.KeyEvent

private class MessageKeyPressHandler<T : Event>(private val message: LogMemSync.Message) : javafx.event.EventHandler<T> {
    override fun handle(event: T) {
        message.onKeyTyped(event as KeyEvent)
    }
}
