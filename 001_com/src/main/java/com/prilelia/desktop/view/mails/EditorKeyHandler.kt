/*
 * Key handler for the mail editor's web view. On Enter outside lists it adjusts the text. It sends
 * shortcut-Z to the editor's own undo and redo history, and re-injects the app bridge while the
 * user types. The event is cast to KeyEvent, so the handler must only be registered for key
 * events.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ColorPicker
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.paint.Color
import javafx.scene.web.WebView

internal class EditorKeyHandler<T: Event>(private val editor: HtmlMailEditor, private val webView: WebView)
    : EventHandler<T> {

    override fun handle(event: T) {
        (event as KeyEvent).let {
            // Enter outdents only when the caret is in neither a bulleted nor a numbered list. It
            // then runs the br-encapsulation script. Inside a blockquote, the foreground colour is
            // reset on a later FX pulse.
            if ((it.code == KeyCode.ENTER) && !HtmlMailEditor.queryCommandState(editor,"insertUnorderedList") && !HtmlMailEditor.queryCommandState(editor,"insertOrderedList")) {
                HtmlMailEditor.execCommandOn(editor, "outdent")

                editor.lookupValue(editor.getEncapsulateBrScript)
                if (editor.htmlUtils.isInBlockquote) {
                    Platform.runLater {resetForegroundColor(editor) }
                }
            }

            if ((it.text == "z") && it.isShortcutDown) {
                // With an empty undo stack nothing is reloaded; otherwise Shift picks redo instead
                // of undo, and the entry's HTML is loaded with UndoRedoAction as the follow-up.
                if (HtmlMailEditor.getUndoStack(editor).size > 0) {
                    val historyEntry = if (it.isShiftDown)
                        HtmlMailEditor.getUndoManager(editor).getRedoText()
                    else
                        HtmlMailEditor.getUndoManager(editor).getUndoText()

                    historyEntry?.let { entry ->
                        editor.loadHtml(entry.htmlText, UndoRedoAction(webView, editor, entry))
                    }

                    return
                }

            } else if (it.text.isNotEmpty()) {
                // Printable keys re-inject the bridge only when more than 1000 ms have passed
                // since the last update: 1500 ms qualifies, 800 ms does not.
                if ((System.currentTimeMillis() - HtmlMailEditor.getLastUpdateMillis(editor)) > 1000) {
                    HtmlMailEditor.injectAppBridge(editor, webView)
                }
            }
        }
    }

    /**
     * Sets the toolbar colour picker to black and calls its action handler with a null event.
     */
    private fun resetForegroundColor(editor: HtmlMailEditor) {
        (editor.htmlEditor.lookup(".html-editor-foreground") as? ColorPicker)?.let {
            it.value = Color.BLACK
            it.onAction.handle(null)
        }
    }
}
