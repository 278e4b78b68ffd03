package com.prilelia.desktop.view

import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.scene.control.TextField
import javafx.scene.text.Font

/**
 * Edits the title of an item in its text field: its text, its font and whether it takes the full width of its row.
 */
class TitleEditor(private val field: TextField?, private val fullWidth: BooleanProperty) {

    init {
        fullWidth.addListener { _, _, _ -> refreshLayout() }
    }

    fun setText(text: String?) {
        field?.text = text
    }

    fun getText(): String? = field?.text

    fun setFont(font: ObjectProperty<Font>) {
        field?.fontProperty()?.bind(font)
    }

    /** Applies the width setting and shows the beginning of the title. */
    fun refreshLayout() {
        val f = field ?: return
        f.maxWidth = if (fullWidth.get()) Double.MAX_VALUE else f.prefWidth(-1.0)
        f.positionCaret(0)
        f.parent?.requestLayout()
    }
}
