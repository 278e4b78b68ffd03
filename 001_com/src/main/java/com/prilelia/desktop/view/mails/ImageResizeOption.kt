package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.OptionSelectionListener
import java.io.File
import javaxt.io.Image

class ImageResizeOption internal constructor(
    private val options: ArrayList<String>,
    private val imageFile: File,
    private val owner: HtmlMailEditor,
    private val tmpFile: File,
) : OptionSelectionListener {

    /**
     * Index 0 keeps the file unchanged. Any other index must be a whole number of pixels.
     */
    override fun optionSelected(index: Int) {
        val selectedValue = options[index]

        // index 0 keeps the original size, the other options are target widths in pixels
        if (index > 0) {

            val sizePx = selectedValue.toInt()
            val image = Image(imageFile)
            image.rotate()
            // The height is scaled to keep the aspect ratio. Example: 4000x3000 resized to 800
            // gives 3000 / (4000 / 800) = 600.
            image.resize(sizePx, (image.height / (image.width.toDouble() / sizePx)).toInt(), true)
            // Overwrites the selected file in place.
            image.saveAs(imageFile)
        }

        // The image is inserted whichever option was chosen.
        owner.insertImageFor(imageFile, tmpFile)
    }
}
