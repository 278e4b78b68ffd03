package com.prilelia.desktop.view.fxml

import javafx.scene.layout.HBox

/**
 * HBox that passes the narrow/expanded mode down to its children.
 */
class HBoxAdaptive : HBox(), NarrowModeAware {

    override var narrowMode: Boolean = false
        set(value) {
            field = value
            // Only direct NarrowModeAware children get the flag; deeper ones need an adaptive
            // parent.
            children.forEach { child ->
                if (child is NarrowModeAware) {
                    child.narrowMode = value
                }
            }
        }

}
