/*
 * Builds a disabled StackPane overlay styled droptarget and drag-over that holds a centred
 * localized label, then wires the node's drag events to it. Entering sizes the overlay to the node
 * and adds it to the node's parent, and exiting removes it. Drag-over goes to DragOverHandler, and
 * drops go to a DragEventForwarder built on this object.
 */
package com.prilelia.desktop.view

import java.util.ResourceBundle
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.DragEvent
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

class DropTarget(node: Region, internal val dragDropHandler: EventHandler<DragEvent>, private val resourceBundle: ResourceBundle) {

    @JvmField
    val dropTarget: StackPane

    init {
        dropTarget = StackPane()
        dropTarget.styleClass.add("droptarget")

        dropTarget.styleClass.add("drag-over")

        dropTarget.isDisable = true

        val label = Label(this.resourceBundle.getString("dropfileshere"))
        label.styleClass.add("dropfileslabel")
        StackPane.setAlignment(label, Pos.CENTER)
        dropTarget.children.add(label)


        node.setOnDragEntered(DragEnteredHandler(this, node))
        node.setOnDragExited(DragExitedHandler<DragEvent>(this))

        node.setOnDragOver(DragOverHandler)

        node.setOnDragDropped(DragEventForwarder(this))
    }


}
