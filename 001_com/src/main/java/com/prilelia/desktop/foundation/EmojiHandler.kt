/*
 * Holds five feature flags with a check for whether any is on, plus a static converter that
 * unescapes HTML entities in a string and rebuilds it with emoji rendered. The converter splits
 * the unescaped text into text and emoji pieces with EmojiOne and copies the text pieces as they
 * are. A small state machine reads each copied character to track whether the output is in plain
 * text, inside a tag or inside a quoted attribute value. Emoji in plain text become img tags, and
 * emoji elsewhere become a character from DialogUtils.
 */
package com.prilelia.desktop.foundation

import com.uz.emojione.Emoji
import com.uz.emojione.EmojiOne
import org.apache.commons.lang3.text.translate.AggregateTranslator
import org.apache.commons.lang3.text.translate.EntityArrays
import org.apache.commons.lang3.text.translate.LookupTranslator
import org.apache.commons.lang3.text.translate.NumericEntityUnescaper
import java.io.StringWriter
import java.io.Writer

open class EmojiHandler(val calendars: Boolean, tasks: Boolean, val contacts: Boolean, email: Boolean, val googleDrive: Boolean) {

    // The setter only ever switches the option on.
    var tasks: Boolean = tasks
        set(value) {
            field = true
        }

    // The setter only ever switches the option on.
    var email: Boolean = email
        set(value) {
            field = true
        }

    /**
     * False only when all five flags are false.
     */
    fun isAnyEnabled(): Boolean = calendars || tasks || contacts || email || googleDrive

    companion object {
        @JvmStatic
        fun toEmojiHtml(s: String): String {
            val sb = StringBuilder()
            // At each index the aggregate tries named ISO-8859-1 entities, then HTML 4.0 extended
            // entities, then numeric entities, and uses the first one that consumes input.
            val aggregatorUnescapeHTML = AggregateTranslator(
                    LookupTranslator(*EntityArrays.ISO8859_1_UNESCAPE()),
                    LookupTranslator(*EntityArrays.HTML40_EXTENDED_UNESCAPE()),
                    object : NumericEntityUnescaper() {
                        // Escaped markup characters stay escaped: escaped text must not turn into markup
                        override fun translate(input: CharSequence, index: Int, out: Writer): Int {
                            val unescaped = StringWriter()
                            val consumed = super.translate(input, index, unescaped)
                            // Example: "&#60;" decodes to "<", so its five source characters are
                            // written back unchanged, while "&#233;" is written as "é".
                            out.write(if (unescaped.toString() in setOf("<", ">", "&", "\"", "'")) input.substring(index, index + consumed) else unescaped.toString())
                            return consumed
                        }
                    }
            )
            val s2 = aggregatorUnescapeHTML.translate(s)
            // The state carries across text pieces, so a tag opened before an emoji and closed
            // after it is still known to be open when the emoji is reached.
            var currentContextInSource = EmojiHandler.HtmlParserState.TEXT
            for (d in EmojiOne.getInstance().toEmojiAndText(s2, false)) {
                if (d is String) {
                    sb.append(d)
                    // Example: for the text <a title="x the state goes from TEXT to IN_TAG at '<',
                    // to IN_QUOTES_IN_TAG at '"', and stays there until the next '"'.
                    d.forEach { char ->
                        currentContextInSource = when (currentContextInSource) {
                            EmojiHandler.HtmlParserState.TEXT -> when (char) {
                                '<' -> EmojiHandler.HtmlParserState.IN_TAG
                                else -> EmojiHandler.HtmlParserState.TEXT
                            }
                            EmojiHandler.HtmlParserState.IN_TAG -> when {
                                char == '>' -> EmojiHandler.HtmlParserState.TEXT
                                // Inside quotes a '>' does not end the tag. Only the matching
                                // quote returns the state to IN_TAG.
                                char == '"' -> EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG
                                char == '\'' -> EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG_SINGLE
                                else -> EmojiHandler.HtmlParserState.IN_TAG
                            }
                            EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG -> when (char) {
                                '"' -> EmojiHandler.HtmlParserState.IN_TAG
                                else -> EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG
                            }
                            EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG_SINGLE -> when (char) {
                                '\'' -> EmojiHandler.HtmlParserState.IN_TAG
                                else -> EmojiHandler.HtmlParserState.IN_QUOTES_IN_TAG_SINGLE
                            }
                        }
                    }
                } else if (d is Emoji) {
                    // An img tag is inserted only in plain text, because one placed inside a tag
                    // or attribute value would break the surrounding markup.
                    if (currentContextInSource == EmojiHandler.HtmlParserState.TEXT) {
                        try {
                            sb.append("<img height=20 src=\"")
                                    .append(DialogUtils.emojiImageTag(d.unicode))
                                    .append("\">")
                        } catch (e: EmojiImageException) {
                            // If building the image fails, the emoji is left out of the output,
                            // the stack trace is printed and conversion goes on.
                            e.printStackTrace()
                        }
                    } else {
                        sb.append(DialogUtils.emojiCharacter(d.unicode))
                    }
                }
            }
            return sb.toString()
        }
    }

    /**
     * Single- and double-quoted values have separate states, so one kind of quote inside the other
     * does not end the value.
     */
    enum class HtmlParserState {
        TEXT, IN_TAG, IN_QUOTES_IN_TAG, IN_QUOTES_IN_TAG_SINGLE
    }

}
