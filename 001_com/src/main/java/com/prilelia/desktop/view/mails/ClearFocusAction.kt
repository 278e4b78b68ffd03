/*
 * Function object that ignores its string argument and passes the web view to
 * DialogUtils.removeFocus.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.scene.web.WebView

internal class ClearFocusAction(private val webView: WebView) : (String) -> Unit {
    override fun invoke(p1: String) {
        DialogUtils.removeFocus(webView)
    }
}
