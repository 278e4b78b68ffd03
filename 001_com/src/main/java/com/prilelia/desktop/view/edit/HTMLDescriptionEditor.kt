package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.web.HTMLEditor
import javafx.scene.web.WebView
import netscape.javascript.JSException

/**
 * The HTML editor of an event description, with the script calls the description editing needs (links).
 */
class HTMLDescriptionEditor(programSettings: LayoutContext) : HTMLEditor() {

    /** Numbers the ids of the anchors inserted into the description. */
    var tagNrForATags = 0

    /** Removes the selected contents, so that what is inserted next replaces the selection. */
    val extractContentsScript = """
(function extractContents() {
    var sel = window.getSelection();
    if (sel.rangeCount) {
        sel.getRangeAt(0).extractContents();
    }
})()
"""

    fun executeInWebView(script: String): Any? {
        val webView = lookup("WebView") as WebView
        return try {
            webView.engine.executeScript(script)
        } catch (e: JSException) {
            e.printStackTrace()
            null
        }
    }

    /** Runs an editing command (e.g. "createLink") on the selection. */
    fun executeCommand(command: String, value: String?) {
        executeInWebView("document.execCommand('" + escape(command) + "', false, " +
                (if (value == null) "null" else "'" + escape(value) + "'") + ")")
    }

    /** Inserts an anchor with the given label, target and id at the cursor and puts the cursor after it. */
    fun insertLinkAfterCursor(label: String, link: String, id: String) {
        executeInWebView("""
(function insertLink() {
    var a = document.createElement('a');
    a.id = '${escape(id)}';
    a.href = '${escape(link)}';
    a.appendChild(document.createTextNode('${escape(label)}'));
    var sel = window.getSelection();
    if (sel.rangeCount) {
        var range = sel.getRangeAt(0);
        range.insertNode(a);
        var after = document.createRange();
        after.setStartAfter(a);
        after.setEndAfter(a);
        sel.removeAllRanges();
        sel.addRange(after);
    } else {
        document.body.appendChild(a);
    }
})()
""")
    }

    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "")
}
