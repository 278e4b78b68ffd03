/*
 * Each call rebinds the editor to its WebView and disregards all three arguments.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.web.WebView

class WebViewTargetAction(private val target: HtmlLinkEditor, private val webView: WebView) : (Any?, Any?, Any?)->Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        target.bindWebView(webView)
    }
}
