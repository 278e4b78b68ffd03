/*
 * Draws a one-pixel horizontal line in the given paint that stretches across the available width
 * and stays vertically centered in its pane.
 */
package com.prilelia.desktop.view.agenda

import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.paint.Paint
import javafx.scene.shape.Line

class DividerLine(val color: Paint) : HBox() {

    init {
        val pane = StackPane()
        pane.alignment = Pos.CENTER_LEFT
        children.add(pane)
        HBox.setHgrow(pane, Priority.ALWAYS)

        // No layout has run yet, so pane.width is 0 here; the real end X comes from the binding
        // below.
        val line = Line(0.0, 0.0, pane.width, 0.0)
        line.strokeWidth = 1.0
        // Unmanaged, so the line's own size is not fed back into the pane's preferred size.
        line.isManaged = false
        line.stroke = color
        line.styleClass.add("line")

        // These bindings keep the line centered and spanning the full width as the pane resizes.
        line.startYProperty().bind(pane.heightProperty().divide(2))
        line.endYProperty().bind(line.startYProperty())
        line.endXProperty().bind(pane.widthProperty())

        pane.children.add(line)

        // Width is still 0 at this point, so this sets a preferred height of 8.
        pane.prefHeight = pane.width + 8

        alignment = Pos.CENTER_LEFT
    }
}
