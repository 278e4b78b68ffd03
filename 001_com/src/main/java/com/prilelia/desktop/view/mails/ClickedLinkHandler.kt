/*
 * Passes a clicked link's tag id from the page on to editLinkById.
 */
package com.prilelia.desktop.view.mails

internal class ClickedLinkHandler(private val editor: HtmlLinkEditor) : (String) -> Unit {
    override fun invoke(tagID: String) = editor.editLinkById(tagID)
}
