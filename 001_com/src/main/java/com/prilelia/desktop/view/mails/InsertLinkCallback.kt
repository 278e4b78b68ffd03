/*
 * Applies the link dialog's result when a new link is inserted. If the text was changed, the
 * selection is removed and a new anchor built in script takes its place. Otherwise the selection
 * is kept, and createLink and the href are passed to storeValue.
 */
package com.prilelia.desktop.view.mails

class InsertLinkCallback internal constructor(private val originalText: String, private val editor: HtmlLinkEditor) : MailLinkListener {
    override fun onLinkOpened(text: String, address: String, isEmail: Boolean) {
        val href = if (isEmail) "mailto:$address" else address
        if (text != originalText) {
            editor.executeInWebView.lookupValue(editor.wrapSelectedTextScript)
            // Takes the next id from the shared counter, so 5 gives a5 and leaves 6. This matches
            // applyDocument's naming, so clicks on the new link reach editLinkById.
            val linkName = "a${editor.linkIdCounter}"
            editor.linkIdCounter++
            val script = """
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createElement('a');
            newNode.innerHTML = '${ text.replace("'", "\\'").replace("\n", "<br>")}';
            newNode.id = '$linkName';
            newNode.href = '${ href.replace("'", "\\'")}';
            newNode.setAttribute('onclick', 'javalink.clickedOnLink("$linkName")');
            range.insertNode(newNode);

            // move the cursor
            sel.removeAllRanges();
            var newRange = document.createRange();
            newRange.setStartBefore(newNode);
            newRange.setEndBefore(newNode);
            sel.addRange(newRange);
        }
    }
})()
"""
            editor.executeInWebView.lookupValue(script)
        } else {
            editor.executeInWebView.storeValue("createLink", href)
        }
    }
}
