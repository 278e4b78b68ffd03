/*
 * Applies an edit to a text field by deleting the given count of characters before the caret, then
 * inserting the replacement there.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.IndexedTextListener
import javafx.scene.control.TextField

class TextFieldEditor(private val textField: TextField) : IndexedTextListener {
    override fun accept(charsToReplace: Int, replacement: String) {
        repeat(charsToReplace) { textField.deletePreviousChar() }
        textField.insertText(textField.caretPosition, replacement)
    }
}
