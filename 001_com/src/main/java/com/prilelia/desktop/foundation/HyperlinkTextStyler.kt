/*
 * Styles a Text node as a blue hyperlink with the "hyperlink" style class.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

class HyperlinkTextStyler(val url: String) : TextStyler {
	override fun apply(text: Text) {
		text.style = "-fx-text-fill:blue"
		text.getStyleClass().add("hyperlink")
	}
}
