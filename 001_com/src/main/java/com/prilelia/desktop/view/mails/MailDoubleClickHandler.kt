/*
 * Opens the view's attachment on a primary-button double click; an event that is not a MouseEvent
 * makes the cast throw.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

class MailDoubleClickHandler(private val view: AttachmentListHandler) : EventHandler<Event> {

    override fun handle(e: Event?) {
        val mouseEvent = e as MouseEvent
        if (mouseEvent.clickCount == 2 && mouseEvent.button == MouseButton.PRIMARY) {
            view.openAttachment()
        }
    }

}
