/*
 * A tree view that starts a copy drag from the selected item and accepts copy or move over itself.
 * Subclasses supply the drag image and the drag text.
 */
package com.prilelia.desktop.view

import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.image.Image

abstract class DragDropTreeView<T>(root : TreeItem<T>? = null) : TreeView<T>(root) {
    init {
        onDragDetected = DragStartHandler(this)
        onDragOver = DragOverHandler
    }

    /**
     * DragStartHandler calls this with a width of 100 and a height of 50.
     */
    abstract fun createDragImage(nodeValue : T, width: Int, height: Int): Image
    abstract fun createDragText(nodeValue: T): String
}
