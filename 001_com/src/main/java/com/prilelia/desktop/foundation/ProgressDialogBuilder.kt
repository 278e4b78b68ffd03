/*
 * Fills a progress dialog's VBox, sized 400 by 200, with a fixed "Please wait" label and a "0
 * events" label that is stored in dialog.label1.
 */
package com.prilelia.desktop.foundation

import javafx.scene.layout.VBox
import tornadofx.insets
import tornadofx.label

class ProgressDialogBuilder(private val dialog: ProgressDialog): (VBox) -> Unit {
    override fun invoke(box: VBox) {
        box.prefWidth = 400.0
        box.prefHeight = 200.0

        box.label {
            padding = insets(8.0)
            text = "Please wait"
        }

        dialog.label1 = box.label {
            padding = insets(8.0)
            text = "0 events"
        }
    }
}
