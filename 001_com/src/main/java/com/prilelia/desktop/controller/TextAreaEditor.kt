/*
 * Applies an edit to a text area by deleting the given count of characters before the caret, then
 * inserting the replacement there.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.IndexedTextListener
import javafx.scene.control.TextArea

class TextAreaEditor(private val textArea: TextArea) : IndexedTextListener {
    override fun accept(charsToReplace: Int, replacement: String) {
        repeat(charsToReplace) { textArea.deletePreviousChar() }
        textArea.insertText(textArea.caretPosition, replacement)
    }
}
