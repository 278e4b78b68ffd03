package com.prilelia.desktop.view.fxml

import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.image.Image
import javafx.scene.image.ImageView

/**
 * Button that can adapt to small layouts. In the normal mode it shows
 * the full label. In the narrow mode it shows the short label, or, if
 * there is none, the icon or the image.
 */
class ButtonAdaptive : Button(""), NarrowModeAware {

    /**
     * Full label, displayed in normal mode.
     */
    var label: String = ""
        set(value) {
            // Changing the label refreshes the display, but in narrow mode with a short label,
            // icon or image set, the new label appears only after returning to normal mode.
            field = value
            updateDisplay()
        }

    /**
     * Short label, displayed in narrow mode.
     */
    var shortLabel: String? = null

    /**
     * Icon that is displayed in narrow mode if there is no short label.
     */
    var icon: Node? = null

    /**
     * Alternative to icon.
     */
    var image: Image? = null

    /**
     * Fixed image width in pixels (optional).
     */
    var fixedImageWidth: Double? = null

    /**
     * Fixed image height in pixels (optional).
     */
    var fixedImageHeight: Double? = null

    override var narrowMode = false
        set(value) {
            field = value
            updateDisplay()
        }

    private fun updateDisplay() {
        // Changes to shortLabel, icon, image or the fixed sizes apply only on the next narrowMode
        // or label assignment. If none of the three is set, the current text and graphic stay.
        if (narrowMode) {
            // Prefer the short label, then the icon, then the image.
            val shortText = shortLabel
            val iconNode = icon
            val img = image
            if (shortText != null) {
                // Any graphic already on the button is kept next to the short text.
                text = shortText
            } else if (iconNode != null) {
                text = null
                graphic = iconNode
            } else if (img != null) {
                text = null
                // A new ImageView is built on every switch to narrow mode.
                val imageView = ImageView(img)
                imageView.isSmooth = true
                fixedImageWidth?.let { imageView.fitWidth = it }
                fixedImageHeight?.let { imageView.fitHeight = it }
                graphic = imageView
            }
        } else {
            text = label
            // This clears any graphic, including one not set by this class.
            graphic = null
        }
    }
}
