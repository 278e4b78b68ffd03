/*
 * Starts a copy drag from the tree's selected item, using the subclass's image as the drag view
 * and the subclass's text as the clipboard string.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

internal class DragStartHandler<T>(private val treeView : DragDropTreeView<T>) : EventHandler<Event> {

    override fun handle(event : Event) {
        event as MouseEvent
        // The value must be read before clearSelection below, which empties selectedItem.
        val nodeValue = treeView.selectionModel.selectedItem.value
        treeView.selectionModel.clearSelection()
        val db = treeView.startDragAndDrop(TransferMode.COPY)
        db.dragView = treeView.createDragImage(nodeValue, 100, 50)
        val cbContent = ClipboardContent()
        cbContent.putString(treeView.createDragText(nodeValue))
        db.setContent(cbContent)
        event.consume()
    }
}
