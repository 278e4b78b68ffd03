package com.prilelia.desktop.view.mails

import javafx.scene.web.WebView
import org.jsoup.nodes.Document

/**
 * Contract between the mail editor and its WebView. It covers binding the view, applying parsed
 * documents, reading and inserting HTML, setting editability and resolving image sources.
 */
interface MailEditorCallbacks {
	fun bindWebView(webView: WebView)

	fun applyDocument(document: org.jsoup.nodes.Document)

	fun getHtmlText(): String

	fun setEditable(editable: Boolean)

	fun insertHtmlText(html: String)

	/**
	 * resolve Image sources
	 */
	fun resolveImageSource(imgSource: String?, htmlMailWebView: WebView): String?

	var executeInWebView: KeyValueStore
}
