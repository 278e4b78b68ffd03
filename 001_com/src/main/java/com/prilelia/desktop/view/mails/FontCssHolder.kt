package com.prilelia.desktop.view.mails

object FontCssHolder {
    /**
     * Delegates to HtmlMailEditor.lazyText, so the CSS is built there, not in this object.
     */
    val fontCss: String
        get() {
            return HtmlMailEditor.lazyText.value
        }
}
