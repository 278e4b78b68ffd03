/*
 * Label initializer that sets 8-pixel padding on every side and the starting text "0 events".
 */
package com.prilelia.desktop.foundation

import javafx.scene.control.Label
import tornadofx.insets

object EventCountLabelInit: (Label) -> Unit {
    override fun invoke(label: Label) {
        label.padding = insets(8.0)
        label.text = "0 events"
    }
}
