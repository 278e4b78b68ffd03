/*
 * Maps the pointer position during a drag over a tree cell to a DragDropGraphic position and keeps
 * the cell's current marker graphic showing it. The constructor installs drag-over, drag-exited
 * and drag-dropped handlers on the cell. The source says what is allowed through getDropState and
 * gets the last position in handleDrop. The cell must pass every new graphic through wrap, which
 * rebuilds the marker with the current position so it survives cell updates.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.Node
import javafx.scene.control.TreeCell
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/**
 * Manages the DnD event overlays of a tree cell.
 * Create an instance of this, then set the result of [wrap] as the graphic in updateItem.
 */
class DragDropController<T>(treeCell: TreeCell<T>, dataSource: DragDropSource<T>) {

    private var graphic: DragDropGraphic? = null
    private var pos = DragDropGraphic.Pos.NONE
        set(value) {
            field = value
            graphic?.pos = value
        }


    init {
        treeCell.setOnDragOver { event: DragEvent ->
            val type = dataSource.getDropState(treeCell)

            if (type.canDropAbove || type.canDropBelow) {
                event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)

                if (type.canDropOnto) {
                    // With dropping onto allowed, the cell is split into thirds. For height 30, y
                    // below 10 means above, y above 20 means below, and anything in between means
                    // onto.
                    if (event.y < treeCell.height / 3.0 && type.canDropAbove) {
                        pos = DragDropGraphic.Pos.ABOVE
                    } else if (event.y > 2.0 * (treeCell.height / 3.0) && type.canDropBelow) {
                        pos = DragDropGraphic.Pos.BELOW
                    } else {
                        pos = DragDropGraphic.Pos.ONTO
                    }
                } else {
                    if (event.y < treeCell.height / 2.0 && type.canDropAbove) {
                        pos = DragDropGraphic.Pos.ABOVE
                    } else if (type.canDropBelow) {
                        pos = DragDropGraphic.Pos.BELOW
                    }
                }
            } else if (type.canDropOnto) {
                event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
                pos = DragDropGraphic.Pos.ONTO
            } else {
                event.acceptTransferModes(*TransferMode.NONE)
            }
        }

        treeCell.setOnDragExited { pos = DragDropGraphic.Pos.NONE }

        treeCell.setOnDragDropped { event: DragEvent ->
            dataSource.handleDrop(pos, event)
        }
    }

    fun wrap(node: Node?): Node? {
        if (node == null) return null

        graphic = DragDropGraphic(node, pos)
        return graphic
    }
}
