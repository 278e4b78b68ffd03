/*
 * Wraps a cell graphic in a vertical box that shows where a drop will land. pos can be none, a red
 * line above or below the graphic, or a tinted background for onto. Setting pos redraws the box at
 * once.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.desktop.view.SizedBox
import javafx.scene.Node
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class DragDropGraphic(val graphics: Node, pos: Pos) : VBox(8.0) {

    var pos: Pos = pos
        set(value) {
            field = value
            refresh()
        }

    init {
        refresh()
    }

    private fun refresh() {
        // Each refresh starts again from the wrapped node alone, so a new pos replaces the old
        // marker instead of stacking another one.
        children.setAll(graphics)
        background = null

        when (pos) {
            Pos.ABOVE -> {
                children.add(0, DragDropShape())
            }

            Pos.BELOW -> {
                children.add(DragDropShape())
            }

            Pos.ONTO -> {
                // For onto, the graphic gets 12-pixel spacers above and below in place of a line.
                val invisibleShape = SizedBox(0.0, 12.0)
                children.add(0, invisibleShape)
                children.add(SizedBox(0.0, 12.0))
                background = Background(BackgroundFill(Color.LIGHTBLUE, null, null))
            }

            else -> {

            }
        }
    }

    enum class Pos {
        NONE,
        ONTO,
        ABOVE,
        BELOW
    }
}
