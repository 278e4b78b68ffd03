/*
 * Event handler that, for any event, asks the module to open from the address field in the web
 * view, as the Enter key handler does.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.TextField
import javafx.scene.web.WebView

internal class WebviewOpenHandler(private val module: WebviewModule, private val addressField: TextField, private val webView: WebView) : EventHandler<Event> {
	override fun handle(arg0: Event) {
		module.onOpen(addressField, webView)
	}
}
