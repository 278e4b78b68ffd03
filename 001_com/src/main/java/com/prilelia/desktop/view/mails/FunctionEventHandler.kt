/*
 * Adapts a Kotlin function to a JavaFX EventHandler by passing each event to it.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler

class FunctionEventHandler<T : Event>(private val function: (T)->Unit) : EventHandler<T> {
    override fun handle(event: T) {
        function(event)
    }
}
