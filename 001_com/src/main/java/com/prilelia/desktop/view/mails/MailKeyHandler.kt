/*
 * Handles key presses in an attachment list: in read-only mode Delete or Backspace only refreshes
 * the selection, and Space previews the attachment; both checks run independently.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

class MailKeyHandler(private val view: AttachmentListHandler) : EventHandler<Event> {

    override fun handle(e: Event?) {
        val keyEvent = e as KeyEvent
        if (view.isReadOnly && (keyEvent.code == KeyCode.DELETE || keyEvent.code == KeyCode.BACK_SPACE)) {
            view.refreshSelection()
        }
        if (keyEvent.code == KeyCode.SPACE) {
            view.previewAttachment()
        }
    }

}
