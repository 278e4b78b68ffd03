/*
 * Replaces a Text node's inline style with italic or bold per the typeface; other typefaces leave
 * it untouched.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

class TypefaceStyle constructor(private val typeface: Typeface):TextStyler {

    override fun apply(text: Text) {
        when(typeface) {
            Typeface.ITALIC -> text.style = "-fx-font-style:italic"
            Typeface.BOLD -> text.style = "-fx-font-weight:bold"
            else -> Unit
        }
    }
}
