package com.prilelia.desktop.view

import javafx.collections.ListChangeListener
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.layout.VBox

/**
 * This VBox will place a padding of 5px between the children and the bottom.
 */
class VBoxWithBottomPadding(space: Double): VBox(space) {

    /**
     * Runs on every children change. Top, right and left padding are kept, and only the bottom
     * switches between 0 and 5.
     */
    init {
        children.addListener(ListChangeListener<Node> {
            // Set the bottom padding appropriately if there are any children
            padding = Insets(padding.top,
                    padding.right,
                    if (children.isEmpty()) 0.0 else 5.0,
                    padding.left)
        })
    }
}
