/*
 * Deletes on the Delete and Backspace keys by calling the view's onDelete with a null argument.
 * The key event is not consumed.
 */
package com.prilelia.desktop.view.mails

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

class MailListDeleteKeyHandler(private val view: MailListView):EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        if (event.code == KeyCode.DELETE || event.code == KeyCode.BACK_SPACE) {
            view.onDelete(null)
        }
    }
}
