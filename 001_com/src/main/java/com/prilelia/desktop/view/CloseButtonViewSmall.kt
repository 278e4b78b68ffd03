/*
 * Draws a small X as two lines crossing from corner to corner inside the padding, rebuilt on each
 * layout pass.
 */
package com.prilelia.desktop.view

import javafx.scene.layout.Region
import javafx.scene.shape.Line

class CloseButtonViewSmall : Region() {
    init {
        // Preferred and minimum size are 6 plus the padding on each axis, e.g. padding 2 on every
        // side gives 10 by 10. They are recomputed only when the padding changes.
        paddingProperty().addListener { _, _, _ ->
            prefWidth = 6.0 + padding.left + padding.right
            prefHeight = 6.0 + padding.top + padding.bottom
            minWidth = 6.0 + padding.left + padding.right
            minHeight = 6.0 + padding.top + padding.bottom
        }
    }

    override fun layoutChildren() {
        // Clearing first leaves just the two current lines, instead of adding two more on every
        // layout pass.
        children.clear()
        Line(padding.left, padding.top, width - padding.right, height - padding.bottom).apply {
            styleClass.add("closebuttonviewsmall")
            children.add(this)
        }
        Line(width - padding.right, padding.top, padding.left, height - padding.bottom).apply {
            styleClass.add("closebuttonviewsmall")
            children.add(this)
        }
    }
}
