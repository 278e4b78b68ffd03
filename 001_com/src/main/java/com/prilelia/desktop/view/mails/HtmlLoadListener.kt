/*
 * Finishes loading HTML into the mail editor. Once the load succeeds and the editor text contains
 * either the search text or the loaded html, it runs the signature, cleanup and init scripts, then
 * detaches itself. On later FX pulses it focuses the view if ready, places the cursor at the
 * search text, selects the font and injects the app bridge. Failed cursor placement retries by
 * reloading with a higher attempt count.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.scene.web.WebView
import kotlin.jvm.internal.Ref
import netscape.javascript.JSException
import org.apache.commons.lang.StringUtils

class HtmlLoadListener(private val editor: HtmlMailEditor,
                       private val searchText: String?,
                       private val html: Ref.ObjectRef<String>,
                       private val webView: WebView,
                       private val attempt: Int,
)
    : ChangeListener<Worker.State> {

    override fun changed(observable: ObservableValue<out Worker.State>?, oldValue: Worker.State?, newValue: Worker.State?) {
        // Any other state, or a succeeded load whose text has neither string, leaves the listener
        // attached for the next change.
        if ((newValue == Worker.State.SUCCEEDED) && (StringUtils.contains(editor.htmlEditor.htmlText, searchText) || StringUtils.contains(editor.htmlEditor.htmlText, html.element))) {
            if (editor.keepSignature)
                editor.lookupValue(editor.buildRestoreSignatureScript(HtmlMailEditor.isLoaded(editor)))
            editor.lookupValue(editor.removeCommentsScript)
            editor.lookupValue(editor.removeMetaScript)
            editor.lookupValue(editor.removeSpanScript)


            editor.lookupValue(editor.buildInitWebViewScript(FontCssHolder.fontCss))

            // Removed here so later loads of the same engine do not rerun these scripts through
            // this listener.
            webView.engine.loadWorker.stateProperty().removeListener(this)

            Platform.runLater {
                finishLoad(webView, searchText, attempt, html)
            }
        }
    }

    private fun finishLoad(webView: WebView, searchText: String?, attempt: Int, html: Ref.ObjectRef<String>) {
        if (editor.ready)
            webView.requestFocus()

        searchText?.let { cursor ->
            Platform.runLater { retryLoad(cursor, attempt, html) }
        }

        editor.selectFontLater()
        Platform.runLater {
            setupEditor(webView)
        }
    }

    private fun setupEditor(webView: WebView) {
        HtmlMailEditor.injectAppBridge(editor, webView)
    }

    /**
     * If the cursor script throws and attempt is below 5, it waits 100 ms and tries once more. If
     * that fails too, it reloads the html with attempt + 1. Starting from attempt 0, at most five
     * reloads happen; at attempt 5 the failure is ignored.
     */
    private fun retryLoad(cursor: String, attempt: Int, html: Ref.ObjectRef<String>) {
        try {
            editor.lookupValue(editor.buildSetCursorScript(cursor))
        } catch (e: JSException) {
            if (attempt < 5) {
                Thread.sleep(100)

                try {
                    editor.lookupValue(editor.buildSetCursorScript(cursor))
                } catch (e: JSException) {
                    Thread.sleep(100)
                    editor.loadHtmlWithCallback(html = html.element,
                            searchText = cursor,
                            attempt = attempt + 1)
                }
            }
        }
    }
}
