/*
 * A VBox that keeps a top padding of topPadding while it has children and a top padding of zero
 * when it is empty, and keeps its other three insets unchanged.
 */
package com.prilelia.desktop.view

import javafx.collections.ListChangeListener
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.layout.VBox

class VBoxWithTopPadding(spacing: Double, val topPadding: Double) : VBox(spacing) {

    init {
        // The listener runs only when the list changes, so the top padding appears once a child is
        // first added.
        children.addListener(ListChangeListener<Node> {
            if (children.isEmpty()) {
                padding = Insets(0.0,
                        padding.right,
                        padding.bottom,
                        padding.left)
            } else {
                padding = Insets(topPadding,
                        padding.right,
                        padding.bottom,
                        padding.left)
            }
        })
    }
}
