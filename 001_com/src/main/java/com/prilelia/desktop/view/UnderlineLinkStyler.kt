/*
 * Text styler that underlines text. The button constructor also makes clicks on the button open
 * the URL in the system browser.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.TextStyler

import java.net.URI
import javafx.scene.control.Button
import javafx.scene.text.Text

class UnderlineLinkStyler : TextStyler {
	constructor(button: Button, url: String, owner: OwnerWindowProvider) {
		// The URL is parsed only at click time, so a malformed one throws IllegalArgumentException
		// from URI.create then.
		button.setOnMouseClicked { Browser.openURLWithSystemBrowser(URI.create(url)) }
	}

	constructor()

	override fun apply(text: Text) {
		text.style = "-fx-underline:true"
	}
}
