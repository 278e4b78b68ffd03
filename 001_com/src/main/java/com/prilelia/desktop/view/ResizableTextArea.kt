/*
 * Wraps a TextArea in a StackPane and places a corner image at its bottom right, whose mouse
 * press, drag and release events go to three handlers that each receive this pane. A stored size,
 * if one is given, is applied later on the FX thread and fixes the size of both the area and the
 * pane on the enabled axes.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.loadIconImage
import javafx.application.Platform
import javafx.beans.property.StringProperty
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.control.TextArea
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import kotlin.math.max

class ResizableTextArea(val textArea: TextArea, val changeWidth: Boolean = false,
						val changeHeight: Boolean = true, val sizePersist: SizePersist? = null) : StackPane() {

	/**
	 * These drag fields start as null and nothing in this class assigns them; being internal
	 * JvmFields, they can be read and written from outside the class.
	 */
	@JvmField internal var dragStartPoint: Point2D? = null
	@JvmField internal var dragStartSize: Point2D? = null

	/**
	 * This constructor builds a text area from the string s that can change in height only.
	 */
	constructor(s: String?, p: SizePersist? = null): this(TextArea(s), false, true, p)

    init {
        children.add(textArea)
        val resizeImage = ImageView(loadIconImage("resizecorner.png"))
        resizeImage.isMouseTransparent = false
        setAlignment(textArea, Pos.TOP_LEFT)
        setAlignment(resizeImage, Pos.BOTTOM_RIGHT)
        children.add(resizeImage)

        sizePersist?.getSize()?.let {
        	Platform.runLater {
				// Restore the persisted size, but never below 30 pixels
				if (changeWidth) {
					textArea.minWidth = max(30.0, it.x)
					// Setting min and max to the same value stops layout from growing or shrinking
					// the area on this axis.
					textArea.maxWidth = textArea.minWidth
					minWidth = textArea.minWidth
					maxWidth = textArea.maxWidth
				}
				// For example, a stored size of (200, 12) with the default flags fixes the height
				// at max(30, 12) = 30 and leaves the width free.
				if (changeHeight) {
					textArea.minHeight = max(30.0, it.y)
					textArea.maxHeight = textArea.minHeight
					minHeight = textArea.minHeight
					maxHeight = textArea.maxHeight
				}
			}
		}

		resizeImage.onMousePressed = ResizeStartHandler(this)
		resizeImage.onMouseDragged = ResizeDragHandler(this)
		resizeImage.onMouseReleased = ResizeDragPersistHandler(this)
    }

    fun textProperty(): StringProperty = textArea.textProperty()

}
