package com.prilelia.desktop.view.fxml

import javafx.scene.layout.StackPane

/**
 * StackPane that passes down a "narrowMode" flag to its children.
 */
class StackPaneAdaptive : StackPane(), NarrowModeAware {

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
