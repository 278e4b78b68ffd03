/*
 * Plain tree cell variant: each update wraps the graphic from createGraphic in the controller's
 * drop marker, with no row text hook.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.control.TreeCell

/**
 * Tree cell which manages the DnD event overlays.
 */
abstract class DragDropTreeCell<T>() : TreeCell<T>(), DragDropSource<T> {

    val decorator = DragDropController(this, this)

    protected final override fun updateItem(item: T, empty: Boolean) {
        super.updateItem(item, empty)

        graphic = decorator.wrap(createGraphic(item, empty))
    }
}
