/*
 * Last undo or redo step: passes the entry's start offset to HtmlMailEditor.restoreRangePosition.
 */
package com.prilelia.desktop.view.mails

internal class UndoRedoCompleteAction(private val editor: HtmlMailEditor, private val undoEntry: HtmlFragment): (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        HtmlMailEditor.restoreRangePosition(editor, undoEntry.startOffset)
    }
}
