package com.prilelia.desktop.view.mails

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

private class MouseClickHandler2(private val owner: HtmlMailEditor) : EventHandler<MouseEvent> {
    /**
     * Every click tries to paste a clipboard image, and the click is always consumed.
     */
    override fun handle(event: MouseEvent) {
        owner.pasteClipboardImage()
        event.consume()
    }

}
