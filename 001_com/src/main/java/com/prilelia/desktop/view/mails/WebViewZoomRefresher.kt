/*
 * On redraw, finds the composer editor's WebView and sets its font scale from the stored
 * percentage. The default is 100, and for example 125 gives a scale of 1.25.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import javafx.scene.web.WebView

/**
 * logic for zoom change
 */
class WebViewZoomRefresher(
		private val composer: MailComposerView) : Redrawable {

	override fun redraw() {
		val webView = composer.htmlEditor.lookup("WebView") as WebView
		webView.fontScale = PropertyUtils.getIntegerProperty("emailfontscalecomposer", 100).toDouble() / 100.0
	}
}
