package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView

// Key handler for the address field, opens the URL on Enter
internal class WebviewEnterKeyHandler
	(private val module: WebviewModule, private val addressField: TextField, private val webView: WebView)
	: EventHandler<KeyEvent> {

	override fun handle(event: KeyEvent) {
		if (event.code == KeyCode.ENTER) {
			module.onOpen(addressField, webView)
			// Consumed so Enter does not also reach parent handlers or a default button.
			event.consume()
		}
	}

}
