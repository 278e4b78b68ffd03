/*
 * Tab pane for editing a description either as plain text or as HTML. The two tabs are kept in
 * step only when the selection changes. Entering the HTML tab wraps the text area's content in a
 * styled HTML page for the editor. Leaving it writes the cleaned editor HTML back into the text
 * area. setText, getText, requestFocus and insertAtCursor act on whichever tab is selected, so the
 * hidden side is stale until the next switch.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.TextAreaPaste
import com.prilelia.desktop.view.mails.FontCssHolder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.scene.control.ComboBox
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.input.KeyEvent
import javafx.scene.text.Font
import javafx.scene.web.WebView
import netscape.javascript.JSException
import org.apache.commons.lang.StringUtils

class TextAreaWithHTML(programSettings: LayoutContext) : TabPane() {

    val textTab: Tab
    var textArea: TextArea
    val htmlTab: Tab
    val htmlEditor: HTMLDescriptionEditor

    companion object {
        private fun wrapInHtml(s: String?): String {
            StringUtils.isEmpty(s)
            return "<html><head><style>" + FontCssHolder.fontCss + "</style></head><body style=\"font-family: Roboto, san-serif\">" + s + "</body></html>"
        }

        private fun selectRobotoInComboBox(textAreaWithHtml: TextAreaWithHTML) {
            val theFontComboBoxButton = textAreaWithHtml.htmlEditor.lookup(".font-menu-button")
            val parent = theFontComboBoxButton?.parent
            // Takes the second child next to the font menu button; if it is not a ComboBox the
            // safe cast yields null and nothing is selected.
            val comboBoxBase = parent?.childrenUnmodifiable?.get(1) as? ComboBox<String>
            if (comboBoxBase != null) {
                comboBoxBase.selectionModel?.select("Roboto")
            }
        }
    }

    init {
        textTab = Tab(programSettings.bundle.getString("text"))
        textTab.isClosable = false

        // The setting defaults to true, which picks TextAreaPaste over a plain TextArea.
        textArea = if (PropertyUtils.getBooleanPropertyOrDefault("editdescpasteworkaround", true)) TextAreaPaste() else TextArea()
        textArea.isWrapText = true
        textArea.minHeight = 80.0
        AppUtils.attachKeyLogger(textArea)

        textTab.content = textArea
        tabs.add(textTab)

        htmlTab = Tab("HTML")
        htmlTab.isClosable = false
        htmlEditor = HTMLDescriptionEditor(programSettings)
        val webView: WebView? = htmlEditor.lookup("WebView") as? WebView
        if (webView != null)
        {
            // cancel any load as soon as the engine has a location to navigate to
            webView.engine.loadWorker.stateProperty().addListener { _, _, _ ->
                if (StringUtils.isNotBlank(webView.engine.location)) {
                    // The cancel is deferred to a later FX pulse rather than issued inside the
                    // state listener that is reacting to the change.
                    Platform.runLater { webView.engine.loadWorker.cancel() }
                }
            }
        }
        // Installed as a filter, so space presses are consumed before the editor itself sees them.
        htmlEditor.addEventFilter(KeyEvent.KEY_PRESSED, SpaceKeySwallower)
        val htmlEditWebView = htmlEditor.lookup("WebView") as WebView
        // Renders editor text at 90% of its normal size.
        htmlEditWebView.setFontScale(0.9)
        htmlTab.content = htmlEditor
        tabs.add(htmlTab)
        this.styleClass.add("description-tabpane")
        maxHeight = 300.0


        // Converts only on real transitions into or out of the HTML tab; moving between other tabs
        // copies nothing.
        selectionModel.selectedItemProperty().addListener { _, oldTab, newTab ->
            if (oldTab !== htmlTab && newTab === htmlTab) {
                htmlEditor.htmlText = wrapInHtml(textArea.text)
                Platform.runLater {
                    // Deferred so the font is chosen after the new content has been handed to the
                    // editor.
                    selectRobotoInComboBox(this)
                }
            } else if (oldTab === htmlTab && newTab !== htmlTab) {
                textArea.text = htmlContent
            }
        }
    }

    fun setText(text: String?) {
        // Only the visible side is updated; the other side is filled by the tab listener on the
        // next switch.
        if (selectionModel.selectedItem === htmlTab) {
            htmlEditor.htmlText = wrapInHtml(text)
        } else {
            textArea.text = text
        }
    }

    fun getText(): String? {
        // Callers get cleaned HTML while the HTML tab is shown and raw text otherwise.
        if (selectionModel.selectedItem === htmlTab) {
            val htmlContent = htmlContent
            return htmlContent
        } else {
            return textArea.text
        }
    }

    /**
     * Example: "<p><font face="Roboto" size="2">Hi</font></p>" loses its font tag, then the lone p
     * is unwrapped, giving "Hi".
     */
    private val htmlContent: String
        get() {
            val content = htmlEditor.htmlText
            val document = AppUtils.parseHtml(content)
            // unwrap font tags that only carry the default face and size
            for (fontElement in document.getElementsByTag("font")) {
                if (fontElement.hasAttr("face")) {
                    val fontFace = fontElement.attr("face")
                    when (fontFace) {
                        "Roboto", "Segoe UI", "Lucida Grande" -> {
                            if (!fontElement.hasAttr("size") || fontElement.attr("size") == "12pt" || fontElement.attr("size") == "2") {
                                fontElement.unwrap()
                            }
                        }
                    }
                }
            }
            var body = document.body()
            // children() counts elements only. A lone remaining font element is unwrapped too, so
            // "<p><font face="Arial">Hi</font></p>" also returns "Hi".
            if (body.children().size == 1 && body.child(0).tagName().lowercase() == "p") {
                body = body.child(0)
                if (body.children().size == 1 && body.child(0).tagName().lowercase() == "font") {
                    body = body.child(0)
                }
            }
            return body.html()
        }

    override fun requestFocus() {
        if (selectionModel.selectedItem === htmlTab) {
            htmlEditor.requestFocus()
        } else {
            textArea.requestFocus()
        }
    }

    fun bindFontProperty(fontProperty: ObjectProperty<Font>) {
        // Only the text area follows the bound font; once bound, setting its font directly throws.
        textArea.fontProperty().bind(fontProperty)
    }

    fun insertAtCursor(text: String) {
        if (selectionModel.selectedItem === htmlTab) {
            // Inserts a text node at the selection start and collapses the caret before it; with
            // no range it appends to the body. Backslashes are escaped before quotes, so the added
            // escapes are not doubled inside the single-quoted JavaScript literal.
            executeScript("""
(function insertText() {
    var sel, range;

    if (window.getSelection) {
        sel = window.getSelection();
        if (sel.rangeCount) {
            range = sel.getRangeAt(0);

            var newNode = document.createTextNode('""" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br>") + """');
            range.insertNode(newNode);

            // move the cursor
            sel.removeAllRanges();
            var newRange = document.createRange();
            newRange.setStartBefore(newNode);
            newRange.setEndBefore(newNode);
            sel.addRange(newRange);
        } else {
            var newNode = document.createTextNode('""" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br>") + """');
            var elements = document.getElementsByTagName('body');
            elements[0].appendChild(newNode);
        }
    }
})()
""")
        } else {
            // Plain insertion at the caret, with no escaping.
            textArea.insertText(textArea.caretPosition, text)
        }
    }

    /**
     * Returns the script result only when it is a String; other results and JavaScript errors give
     * null, and errors are printed.
     */
    private fun executeScript(script: String): String? {
        try {
            val webView = htmlEditor.lookup("WebView") as WebView

            val engine = webView.engine
            val result = engine.executeScript(script)

            return if (result is String) {
                result
            } else {
                null
            }
        } catch (e: JSException) {
            e.printStackTrace()
        }
        return null
    }

}
