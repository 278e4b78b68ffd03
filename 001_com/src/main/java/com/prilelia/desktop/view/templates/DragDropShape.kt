package com.prilelia.desktop.view.templates

import javafx.scene.layout.AnchorPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Line

class DragDropShape() : AnchorPane() {

    val line: Line
    val strokeWidth = 2

    init {
        val color = Color.RED

        line = Line(0.0 + (4.0), 0.0 + 5.0, width - strokeWidth - 1.0, 0.0 + 5.0)
        line.stroke = color
        line.strokeWidth = 2.0

        // radius of the end point
        val r = 4.0

        children.add(line)

        val circle = Circle(0.0, 0.0 + 5.0, r)
        circle.strokeWidth = strokeWidth.toDouble()
        circle.stroke = color
        circle.fill = Color.TRANSPARENT

        children.add(circle)
        height = r * 6

        width = r * 50
    }

    override fun layoutChildren() {
        super.layoutChildren()
        // to allow the line to always be the full width of the parent
        line.endX = width - strokeWidth - 1.0
    }

    /**
     * An unbounded max width lets a VBox parent stretch the marker across the cell, and
     * layoutChildren then extends the line to match.
     */
    override fun computeMaxWidth(height: Double): Double {
        return Double.MAX_VALUE
    }
}
