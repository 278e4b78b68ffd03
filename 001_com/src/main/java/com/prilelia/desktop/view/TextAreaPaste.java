/*
 * Pasting normalizes clipboard text to Unicode NFC before it replaces the selection, so an "e"
 * followed by a combining accent is inserted as one precomposed character.
 */
package com.prilelia.desktop.view;

import java.text.Normalizer;

import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;

public class TextAreaPaste extends TextArea {

    public void paste() {
        final String clipboardText = Clipboard.getSystemClipboard().getString();
        // The clipboard may hold no text, e.g. only an image.
        if (clipboardText == null) {
            return;
        }
        replaceSelection(new StringBuilder(Normalizer.normalize(clipboardText,
                Normalizer.Form.NFC)).toString());
    }

}
