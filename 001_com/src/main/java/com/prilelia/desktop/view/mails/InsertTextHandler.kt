/*
 * Callback that parses an HTML snippet and lets the editor's link delegate apply itself to the
 * parsed document. It then inserts the resulting HTML after the cursor.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils

class InsertTextHandler(private val composer: MailComposerView) : Function1<String, Unit> {

	override fun invoke(html: String) {
		val document = AppUtils.parseHtml(html)
		val htmlMailEditor = composer.htmlMailEditor
		htmlMailEditor.htmlLinksDelegate.applyDocument(document)
		composer.onInsertTextAfterCursor(document.outerHtml())
	}

}
