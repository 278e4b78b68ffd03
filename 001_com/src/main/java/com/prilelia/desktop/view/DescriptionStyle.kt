/*
 * Holds how many description lines to show, with an optional font and color.
 */
package com.prilelia.desktop.view

import javafx.scene.text.Font

class DescriptionStyle(val showXLinesOfDescription: Int) {
    var font: Font? = null
    var color: Int? = null

    constructor(showXLinesOfDescription: Int, font: Font?, color: Int?) : this(showXLinesOfDescription) {
        this.font = font
        this.color = color
    }

    companion object {
        /**
         * Shared instances with 0 and -1 lines and no font or color.
         */
        @JvmStatic
        val collapsedLines = DescriptionStyle(0)
        @JvmStatic
        val unlimitedLines = DescriptionStyle(-1)
    }
}
