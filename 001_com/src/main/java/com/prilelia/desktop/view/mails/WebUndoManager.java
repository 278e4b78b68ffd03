/*
 * Undo history for an HTML editor, kept in a caller-supplied list of HTML snapshots with cursor
 * positions. position indexes the entry that the next undo returns. Undo moves it back one and
 * redo moves it forward one. Recording a new snapshot drops all entries after position + 1 before
 * appending.
 */
package com.prilelia.desktop.view.mails;

import java.util.List;

import javafx.scene.web.HTMLEditor;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class WebUndoManager {

    private List<HtmlFragment> undoStack;
    private HTMLEditor editor;
    private int position;

    // ***************************************
    // Constructors
    // ***************************************

    public WebUndoManager(List<HtmlFragment> undoStack, HTMLEditor editor) {
        this.undoStack = undoStack;
        this.editor = editor;
    }

    // ***************************************
    // Methods
    // ***************************************

    public void receiveCursorPositionAndCreateUndoPosition(String cursorPosition) {
        final HtmlFragment lastFragment = undoStack.size() > 0 ? undoStack.get(undoStack.size() - 1) : null;
        final String htmlText = editor.getHtmlText();
        // HTML identical to the last snapshot records nothing, so repeated cursor reports do not
        // fill the stack.
        if (lastFragment != null && StringUtils.equals(lastFragment.getHtmlText(), htmlText)) {
            return;
        }
        // Example: with five entries and position 1 after two undos, entries 3 and 4 are removed,
        // leaving 0 to 2, and the new snapshot is appended at 3.
        if (position >= -1 && position < undoStack.size() - 2) {
            undoStack.subList(position + 2, undoStack.size()).clear();
        }

        undoStack.add(new HtmlFragment(htmlText, cursorPosition));
        position = undoStack.size() - 1;
    }

    /**
     * Returns the undo text.
     */
    @Nullable
    public HtmlFragment getUndoText() {

        if (position >= 0 && position < undoStack.size()) {
            final HtmlFragment htmlFragment = undoStack.get(position);
            position--;
            return htmlFragment;
        }

        return null;
    }

    /**
     * Returns the redo text.
     */
    @Nullable
    public HtmlFragment getRedoText() {
        if (position >= -1 && position < undoStack.size() - 2) {
            position++;
            return undoStack.get(position + 1);
        }

        return null;
    }
}
