package com.prilelia.desktop.view.mails

import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.VBox

class InvalidUrlListCell internal constructor() : ListCell<InvalidUrlResult>() {

    override fun updateItem(item: InvalidUrlResult?, empty: Boolean) {
        super.updateItem(item, empty)

        // Reused cells lose their graphic when empty.
        if (empty || item == null) {
            graphic = null
        } else {
            // A code 404 with message Not Found shows "404: Not Found"; without a code, only the
            // message shows.
            val displayMessage = item.resultCode?.let { "$it: ${item.resultMessage}" } ?: item.resultMessage
            graphic = VBox(
                5.0,
                Label(item.url).apply { styleClass += "invalidurl-url" },
                Label(displayMessage).apply { styleClass += "invalidurl-error" },
            )

        }

    }


}
