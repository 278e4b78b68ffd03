package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyler

import javafx.scene.control.Button
import javafx.scene.text.Text

class UnderlineLinkStyler : TextStyler {
	constructor(button: Button, url: String, owner: OwnerWindowProvider) {
		button.setOnMouseClicked { DialogUtils.openLink(url, owner.region, owner.window2, owner.window2) }
	}

	constructor()

	override fun apply(text: Text) {
		text.style = "-fx-underline:true"
	}
}
