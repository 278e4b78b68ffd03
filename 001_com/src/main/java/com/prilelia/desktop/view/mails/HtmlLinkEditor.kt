/*
 * Adds link editing to an HTML mail editor shown in a JavaFX WebView. Incoming HTML has every
 * anchor tagged with a generated id and an onclick that calls javalink.clickedOnLink. bindWebView
 * exposes javalink, so a click reaches editLinkById through ClickedLinkHandler. Editing and
 * inserting both open the link dialog, and its callbacks then update the page through
 * executeInWebView.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.WebViewLinkHandler
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.web.WebView
import netscape.javascript.JSObject
import org.jsoup.nodes.Document

class HtmlLinkEditor(private val programSettings: LayoutContext, private val getHTMLText: () -> String) : MailEditorCallbacks {

    override fun getHtmlText(): String = removeLinkAttributesScript

    /**
     * Must be assigned before any link callback runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var executeInWebView: KeyValueStore
    /**
     * Next number for generated link ids, so 1 gives a1. Both applyDocument and InsertLinkCallback
     * read it and then increment it, which keeps their ids distinct.
     */
    var linkIdCounter = 1
    /**
     * Used by InsertLinkCallback: extracting the range's contents removes the selected text from
     * the page before the new link takes its place.
     */
    val wrapSelectedTextScript = """
(function wrapSelectedText() {
    var selection = window.getSelection().getRangeAt(0);
    return selection.extractContents();
})()
"""
    /**
     * When true, CancelLoadListener cancels any load the WebView starts; setEditable sets it.
     */
    var cancelPending: Boolean = false

    // Removes the ids and click handlers that applyDocument added to the links
    private var removeLinkAttributesScript = """
(function removeDefaultFontSize() {
    var spans = document.getElementsByTagName('a');
    for(var i=0; i<spans.length; i++) {
        var span = spans[i];
        span.removeAttribute("id");
        span.removeAttribute("onclick");
    }
})()
"""


    override fun resolveImageSource(s: String?, webView: WebView): String? {
        if (s == null) { return null }
        // The returned markup, not the input, carries the link ids and onclick handlers that
        // applyDocument adds.
        val document = AppUtils.parseHtml(s)
        applyDocument(document)
        webView.engine.loadWorker.stateProperty().addListener(WebViewTargetAction(this, webView))
        webView.engine.loadWorker.workDoneProperty().addListener(WebViewRefreshAction(this, webView))
        return document.outerHtml()
    }

    override fun applyDocument(doc: Document) {
        // Gives every link an id and a click handler that reports the id back to Java
        doc.getElementsByTag("a").forEach {
            val linkName = "a$linkIdCounter"
            linkIdCounter++
            it.attr("id", linkName)
            it.attr("onclick", """javalink.clickedOnLink("$linkName")""")
        }
    }

    fun editLinkById(tagID: String) {
        val document = AppUtils.parseHtml(getHTMLText())
        // Re-parses the editor's current HTML, so the dialog shows the link as it is now rather
        // than as first loaded.
        val linkTag = document.getElementById(tagID)
        val description = linkTag.text()
        val url = linkTag.attr("href")
        val isEmail = url.startsWith("mailto:")
        DialogUtils.openDialog<EditLinkController>(
                programSettings.resourceBundle.getString("insertlink"),
                "/com/prilelia/desktop/controller/editlink.fxml",
                programSettings,
                { controller ->
                    controller.setData(description, if (isEmail) url.substring(7) else url, isEmail, ChangeLinkCallback(this, tagID))
                },
                true
        )
    }

    override fun insertHtmlText(selectedText: String) {
        DialogUtils.openDialog<EditLinkController>(
                programSettings.resourceBundle.getString("insertlink"),
                "/com/prilelia/desktop/controller/editlink.fxml",
                programSettings,
                { controller ->
                    controller.setData(selectedText, "", false, InsertLinkCallback(selectedText, this))
                },
                true
        )
    }

    override fun bindWebView(webview: WebView) {
        // javalink is set as a member of the page's window object, which matches the name the
        // onclick handlers call.
        val jsWin = webview.engine.executeScript("window") as JSObject
        jsWin.setMember("javalink", WebViewLinkHandler(webview, programSettings.resourceBundle, ClickedLinkHandler(this)))
        webview.engine.loadWorker.stateProperty().addListener(CancelLoadListener(this, webview))
    }

    override fun setEditable(c: Boolean) {
        this.cancelPending = c
    }
}
