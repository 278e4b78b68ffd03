package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ContactTextUtils
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

internal class KeyPressHandler(private val owner: HtmlMailEditor) : EventHandler<KeyEvent> {
    /**
     * A paste is consumed only when an image was pasted, so a text paste goes through normally.
     * Every key, including a consumed paste, is still passed to syncMessage.
     */
    override fun handle(e: KeyEvent) {
        if (ContactTextUtils.isPasteKey(e)) {
            if (owner.pasteClipboardImage()) {
                e.consume()
            }
        }

        owner.syncMessage.onKeyTyped(e)
    }

}
