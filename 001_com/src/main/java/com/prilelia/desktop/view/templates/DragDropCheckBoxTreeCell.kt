/*
 * Tree cell with a check box that shows drag-and-drop drop markers. On each update it wraps the
 * graphic from createGraphic in the controller's marker and takes its text from getRowText.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.control.cell.CheckBoxTreeCell

abstract class DragDropCheckBoxTreeCell<T>() : CheckBoxTreeCell<T>(), DragDropSource<T> {

    val decorator = DragDropController(this, this)

    final override fun updateItem(item: T, empty: Boolean) {
        super.updateItem(item, empty)

        graphic = decorator.wrap(createGraphic(item, empty))
        text = getRowText(item, empty)
    }

    /**
     * To be overridden, similar to [updateItem].
     */
    abstract fun getRowText(item: T?, empty: Boolean): String?
}
