/*
 * Toggle button whose text switches between the full label and the short label as its narrow mode
 * is set.
 */
package com.prilelia.desktop.view.fxml

import javafx.scene.control.ToggleButton

class ToggleButtonAdaptive(var label: String, var shortLabel: String) : ToggleButton(label), NarrowModeAware {

    override var narrowMode: Boolean = false
        set(value) {
            field = value
            if (value) {
                text = shortLabel
            } else {
                text = label
            }
        }

}
