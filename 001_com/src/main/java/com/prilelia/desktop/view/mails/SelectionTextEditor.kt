/*
 * Replaces text before the caret. A script collapses the selection to its start, moves back
 * characterIndex characters, then extends forward by the same count. The replacement is stored
 * under insertText on a later FX pulse.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.IndexedTextListener
import javafx.application.Platform

class SelectionTextEditor(private val editor: HtmlMailEditor) :
    IndexedTextListener {

    private fun insertText(editor: HtmlMailEditor, value: String) {
        editor.storeValue("insertText", value)
    }

    override fun accept(characterIndex: Int, replacement: String) {
        editor.lookupValue(
                """
(function selectText() {
var sel = window.getSelection();
sel.collapseToStart();
for (var i = 0; i < $characterIndex; i++) {
    sel.modify("move", "backward", "character");
}
for (var i = 0; i < $characterIndex; i++) {
    sel.modify("extend", "forward", "character");
}
})()
"""
        )
        Platform.runLater {
            insertText(editor, replacement)
        }
    }

}
