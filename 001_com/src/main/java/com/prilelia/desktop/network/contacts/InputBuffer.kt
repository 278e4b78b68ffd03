/*
 * Keeps a rolling buffer of the most recent typed text, capped at 255 characters, and answers
 * whether that text ends with a given string.
 */
package com.prilelia.desktop.network.contacts

import org.w3c.dom.Node
import org.w3c.dom.NodeList

open class InputBuffer {
    private val maxLength = 0xFF
    private val buffer = java.lang.StringBuilder()

    open fun append(text: String) {
        // a backspace removes the last character instead of being appended
        if (text == "\b") {
            if (buffer.isNotEmpty()) {
                buffer.delete(buffer.length - 1, buffer.length)
            }
        } else {
            buffer.append(text)
        }
        // Trimming drops the oldest characters: 250 stored plus 10 appended gives 260, so the
        // first 5 are deleted.
        if (buffer.length > maxLength) {
            buffer.delete(0, buffer.length - maxLength)
        }
    }

    open fun endsWith(text: String) = buffer.endsWith(text)

    /**
     * Compares the text just before the final character: with buffer "abcX" and text "abc", the
     * substring from 0 to 3 matches.
     */
    open fun endsWithBeforeLast(text: String, back: Int = 1) = buffer.length >= text.length + 1 && buffer.substring(buffer.length - text.length - 1, buffer.length - 1) == text

    /**
     * True only when the buffer is exactly the text followed by one more character.
     */
    open fun equalsBeforeLast(text: String, back: Int = 1) = buffer.length == text.length + 1 && buffer.substring(0, buffer.length - 1) == text

    open fun clear() {
        buffer.clear()
    }

    companion object {
        @JvmStatic
        fun NodeList.nodeIterator(): Iterator<Node> {
            return NodeListIterator(this)
        }
    }

}
