/*
 * Static helpers: applyLabel does nothing, and isMaximized reads the stage's flag.
 */
package com.prilelia.desktop.foundation

import javafx.scene.control.Label
import javafx.stage.Stage

object WindowHelper {

    @JvmStatic
    fun applyLabel(label: Label) = Unit

    @JvmStatic
    fun isMaximized(stage: Stage) = stage.isMaximized
}
