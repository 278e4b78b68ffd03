package com.prilelia.desktop.view.mails

import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.DialogPane

class FixedButtonOrderDialogPane : DialogPane() {

    override fun createButtonBar(): Node {
        val node = super.createButtonBar() as ButtonBar
        // An empty button order keeps the buttons in the order they were added, instead of the
        // platform-specific order.
        node.buttonOrder = ""
        return node
    }

}
