/*
 * Event handler that runs history.back() in the web view's page, moving one step back in its
 * history.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.web.WebView

internal class WebviewBackHandler(private val webView: WebView) : EventHandler<Event> {
	override fun handle(arg0: Event) {
		webView.engine.executeScript("history.back()")
	}
}
