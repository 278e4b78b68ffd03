/*
 * Cancels the WebView's current load on each load-state change while the editor's cancelPending
 * flag is set.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.scene.web.WebView

internal class CancelLoadListener(private val editor: HtmlLinkEditor, private val webView: WebView) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(observable: Any?, oldValue: Any?, newValue: Any?) { if (editor.cancelPending) {
        Platform.runLater {
            webView.engine.loadWorker.cancel()
        }
    } }
}
