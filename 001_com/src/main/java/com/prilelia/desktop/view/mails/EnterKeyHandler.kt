/*
 * On Enter, runs the br-encapsulation script and exposes editor.htmlUtils to page scripts as
 * htmlMailEditorUtils. It then runs a script that records whether the caret is inside a
 * blockquote.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import netscape.javascript.JSObject

internal class EnterKeyHandler<T: Event>(private val editor: HtmlMailEditor, private val webView: WebView)
    : EventHandler<T> {

    override fun handle(event: T) {
        if ((event as KeyEvent).code == KeyCode.ENTER) {
            editor.lookupValue(editor.getEncapsulateBrScript)
            val window = webView.engine.executeScript("window") as JSObject
            // Must be set before the script below, which calls it by this name.
            window.setMember("htmlMailEditorUtils", editor.htmlUtils)

            // Walks up from the caret's container to BODY and sets the flag if any ancestor is a
            // BLOCKQUOTE.
            editor.lookupValue("""
(function isCursorInBlockQuote() {
    var selection = window.getSelection().getRangeAt(0);
 	var testNode = selection.commonAncestorContainer.parentNode;

    var result = testNode.tagName == "BLOCKQUOTE";
    while(testNode.tagName != "BODY" && !result) {
    	testNode = testNode.parentNode;
      result |= testNode.tagName == "BLOCKQUOTE";
    }

    htmlMailEditorUtils.setInBlockquote(result);
})()
""")
        }
    }
}
