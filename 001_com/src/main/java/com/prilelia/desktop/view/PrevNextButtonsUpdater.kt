/*
 * Change listener that ignores the change values and, on every change, calls the module's
 * prev/next button check for the web view.
 */
package com.prilelia.desktop.view

import javafx.scene.web.WebView

internal class PrevNextButtonsUpdater(private val module: WebviewModule, private val webView: WebView) : (Any?, Any?, Any?) -> Unit {
	override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
		module.onCheckPrevNextButtons(webView)
	}
}
