/*
 * Stores a web view, a resource bundle and a link-click callback; the body is empty.
 */
package com.prilelia.desktop.network

import javafx.scene.web.WebView
import java.util.ResourceBundle

open class WebViewLinkHandler(
    private val webView: WebView,
    private val resourceBundle: ResourceBundle,
    private val linkClicked: (String) -> Unit
) {
}
