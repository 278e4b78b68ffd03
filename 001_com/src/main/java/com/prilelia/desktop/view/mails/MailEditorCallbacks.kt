package com.prilelia.desktop.view.mails

import javafx.scene.web.WebView
import org.jsoup.nodes.Document

interface MailEditorCallbacks {
	fun bindWebView(webView: WebView)

	fun applyDocument(document: org.jsoup.nodes.Document)

	val htmlText: String

	fun setEditable(editable: Boolean)

	fun insertHtmlText(html: String)

	/**
	 * resolve Image sources
	 */
	fun resolveImageSource(imgSource: String?, htmlMailWebView: WebView): String?

	fun handleEditorState(state: KeyValueStore)
}
