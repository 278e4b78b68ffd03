/*
 * Callbacks a drag-and-drop cell supplies: what may be dropped, the graphic to wrap, and what to
 * do on a drop.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.Node
import javafx.scene.control.TreeCell
import javafx.scene.input.DragEvent

interface DragDropSource<T> {
    fun getDropState(treeCell: TreeCell<T>) : DropState

    fun createGraphic(item: T?, empty: Boolean): Node?

    fun handleDrop(pos: DragDropGraphic.Pos, dragEvent: DragEvent)
}
