/*
 * Applies a link dialog's result to the HTML editor, turning mail addresses into mailto: links.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.mails.MailLinkListener

class LinkInserter(private val originalText: String?, private val editor: HTMLDescriptionEditor) : MailLinkListener {
    override fun onLinkOpened(label: String, linkOrMail: String, toMail: Boolean) {
        val link = if (toMail) {
            "mailto:$linkOrMail"
        } else {
            linkOrMail
        }
        // An unchanged label links the current selection instead.
        if (label != originalText) {
            // A changed label is inserted as a new numbered anchor after the cursor
            editor.executeInWebView(editor.extractContentsScript)
            // The counter is post-incremented: value 3 yields id "a3" and leaves 4 for the next
            // anchor.
            editor.insertLinkAfterCursor(label, link, "a"+(editor.tagNrForATags++).toString())
        } else {
            editor.executeCommand("createLink", link)
        }
    }
}
