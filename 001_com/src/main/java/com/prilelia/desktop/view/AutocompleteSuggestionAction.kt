/*
 * Callback for a picked suggestion: appends it to the field's text, gives the field focus and
 * removes the given chip box from the row.
 */
package com.prilelia.desktop.view

import javafx.scene.layout.HBox

internal class AutocompleteSuggestionAction(private val field: MultiAutocompleteField, private val box: HBox) : (String) -> Unit {
	override fun invoke(p0: String) {
		field.textField.text = field.textField.text + p0
		field.textField.requestFocus()
		// Remove the chip
		field.hBox.children.remove(box)
	}

}
