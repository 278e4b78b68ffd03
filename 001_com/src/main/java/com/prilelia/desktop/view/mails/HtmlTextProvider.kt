package com.prilelia.desktop.view.mails

import javafx.scene.web.HTMLEditor

/**
 * Returns the editor's HTML as it is at the moment of each call.
 */
private class HtmlTextProvider(private val htmlEditor: HTMLEditor) : () -> String {
    override fun invoke(): String {
        return htmlEditor.htmlText
    }

}
