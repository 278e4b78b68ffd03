/*
 * Lays out the managed children from top to bottom, giving each its preferred height for the
 * content width. It ignores the box's own height, so children are never shrunk to fit.
 */
package com.prilelia.desktop.view

import javafx.geometry.HPos
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.layout.VBox

class UnlimitedVBox(spacing: Double) : VBox(spacing) {

	override fun layoutChildren() {
		val managed: List<Node> = getManagedChildren()
		val insets = insets
		// The variable left holds the running y position and starts below the top inset.
		var left = snapSpace(insets.top)
		val contentX = snapSpace(insets.left)
		val contentW = width - contentX - snapSpace(insets.right)
		val space = snapSpace(spacing)
		val isFillWidth = isFillWidth
		for (child in managed) {
			val childHeight = child.prefHeight(contentW)
			layoutInArea(
					child,
					contentX,
					left,
					contentW,
					childHeight,
					childHeight,
					getMargin(child),
					isFillWidth,
					true,
					HPos.LEFT,
					VPos.TOP)

			// For example, heights of 20 and 30 with spacing 5 and a top inset of 0 place the
			// children at y = 0 and y = 25.
			left += childHeight + space
		}
	}

}
