package com.prilelia.desktop.view.fxml

import javafx.scene.Node
import javafx.scene.control.SplitMenuButton
import javafx.scene.image.Image
import javafx.scene.image.ImageView

/**
 * SplitMenuButton that adapts to the available width. In narrow mode, it
 * shows a short label or an icon instead of the main label.
 */
class SplitMenuButtonAdaptive : SplitMenuButton(), NarrowModeAware {

    /**
     * This writes the text even in narrow mode, so the short form is replaced until narrowMode is
     * set again.
     */
    var label: String = ""
        set(value) {
            field = value
            text = value
        }

    /**
     * Short label for narrow mode.
     */
    var shortLabel: String? = null

    var icon: Node? = null

    var image: Image? = null

    var fixedImageWidth: Double? = null

    var fixedImageHeight: Double? = null

    override var narrowMode: Boolean = false
        set(value) {
            field = value
            if (value) {
                // As small as possible
                val shortText = shortLabel
                val iconNode = icon
                val img = image
                // Same order as ButtonAdaptive: short label, then icon, then image. With none set,
                // text and graphic stay unchanged.
                if (shortText != null) {
                    text = shortText
                } else if (iconNode != null) {
                    text = null
                    graphic = iconNode
                } else if (img != null) {
                    text = null
                    // A fresh ImageView is created on each switch to narrow mode.
                    val imageView = ImageView(img)
                    imageView.isSmooth = true
                    fixedImageWidth?.let { imageView.fitWidth = it }
                    fixedImageHeight?.let { imageView.fitHeight = it }
                    graphic = imageView
                }
            } else {
                text = label
                graphic = null
            }
        }

}
