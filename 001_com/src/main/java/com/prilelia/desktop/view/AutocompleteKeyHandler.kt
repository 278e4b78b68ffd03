/*
 * Handles key presses in an autocomplete field: Backspace removes the last chip and Enter submits
 * the typed text for conversion.
 */
package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal class AutocompleteKeyHandler(private val field: MultiAutocompleteField) : EventHandler<KeyEvent> {
	override fun handle(arg0: KeyEvent) {
		if (arg0.code == KeyCode.BACK_SPACE &&
				field.textField.caretPosition == 0 &&
				field.hBox.children.size > 1) {
			// Only with the caret at the start and at least two children: removes the child before
			// the last one, so the last child always stays.
			field.hBox.children.removeAt(field.hBox.children.size - 2)
		}
		if (arg0.code == KeyCode.ENTER) {
			val text = field.textField.text
			field.tryToConvertEmailAddress(text, true)
		}
	}
}
