/*
 * Turns a string into a JavaFX TextFlow, parsing it as HTML when it is HTML and otherwise
 * rendering it as plain text. For HTML, appendNode walks the parsed tree into a StyledTextBuilder:
 * the text goes into one buffer, and each styled range is recorded as a span over buffer offsets.
 * Paragraph, break and list tags add line breaks, bullets and numbers. htmlToTextFlow then sorts
 * the spans and emits unstyled gaps and styled runs through createTextElement. When a span nests
 * inside the previous one, it splits Text nodes that were already emitted. Trailing newlines and
 * empty Text nodes are removed at the end, and any exception falls back to a single plain Text
 * holding the input.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ActionBarOverlay
import com.prilelia.desktop.view.ClickableHyperlink
import com.prilelia.desktop.view.UnderlineLinkStyler
import com.prilelia.desktop.view.modularlayout.LayoutContext
import app.content.UiUtils
import java.util.logging.Logger
import java.util.regex.Pattern
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import kotlin.math.max
import kotlin.math.min
import org.apache.commons.lang.StringUtils
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object HtmlTextFlowBuilder {
    /**
     * The font, fill and layout context are passed unchanged to every createTextElement call.
     * Spans only add styling on top of the Text nodes those calls produce.
     */
    fun htmlToTextFlow(text: String, font: Font?, fill: Color?, lc: LayoutContext?): TextFlow {
        var result: TextFlow
        try {
            result = TextFlow()
            if (AppUtils.isHtml(text)) {
                val parser = AppUtils.parseHtml(text)

                val builder = StyledTextBuilder()
                // The walk starts at the body with indent 0 and no inherited colour. Spans are
                // added as closing tags are reached, so inner spans are listed before the spans
                // that enclose them.
                appendNode(parser.body(), builder, indent = 0, color = null)

                // longer spans first, so that nested spans split the text of the enclosing one
                builder.spans.sortWith(compareBy<StyledSpan>({ it.start }, { it.start - it.end }))

                // With no fill given, the style class lets CSS supply the text colour.
                if (fill == null) {
                    result.styleClass.add("text-flow-default-color")
                }

                // currentPos is the buffer offset just past the last top-level span. lastSpanStart
                // and lastSpanNodes remember that span's start and nodes so that nested spans can
                // split them.
                var currentPos = 0
                var lastSpanNodes: List<javafx.scene.Node> = emptyList()
                var lastSpanStart = 0
                for (si in builder.spans) {
                    // A span starting at or after currentPos is a new top-level run, and the
                    // unstyled text before it is emitted first.
                    if (si.start >= currentPos) {
                        result.children.addAll(
                            createTextElement(
                                builder.buffer.substring(
                                    currentPos,
                                    si.start
                                ), font, fill, lc
                            ).children
                        )

                        val span = si.span
                        val textFlow = if (span is HyperlinkTextStyler) {
                            TextFlow(
                                ClickableHyperlink(
                                    builder.buffer.substring(
                                        si.start,
                                        si.end
                                    ),
                                    span.url,
                                    lc
                                )
                            )
                        } else {
                            createTextElement(
                                builder.buffer.substring(
                                    si.start,
                                    si.end
                                ), font, fill, lc
                            ).apply {
                                // The styler is applied only to Text children, so other nodes
                                // produced by createTextElement stay unstyled.
                                for (c in children) {
                                    if (c is Text) {
                                        span.apply(c)
                                    }
                                }
                            }
                        }

                        lastSpanStart = si.start
                        // The list is copied before addAll, because JavaFX takes a node away from
                        // its old parent when it is added to a new one.
                        lastSpanNodes = ArrayList(textFlow.children)

                        result.children.addAll(textFlow.children)
                        // Any later span that starts before this end is handled as nested inside
                        // this one.
                        currentPos = si.end
                        continue
                    }

                    // the span lies inside the previous span: split its text nodes and style the covered part
                    var nodePos = lastSpanStart
                    val newNodes = ArrayList<javafx.scene.Node>()

                    for (n in lastSpanNodes) {
                        if (n is Text) {
                            val s = nodePos + n.text.length
                            // The node overlaps the span if the node's start lies in the span, the
                            // node's end lies in the span, or the span lies wholly inside the
                            // node.
                            if ((si.start <= nodePos && nodePos < si.end) ||
                                (si.start < s && s <= si.end) ||
                                (nodePos <= si.start && si.end <= s)
                            ) {
                                // These offsets are relative to the node and may fall below zero
                                // or past its length. The substrings below clamp them.
                                val startInText = si.start - nodePos
                                val endInText = si.end - nodePos
                                // For example, a node "abcdefghij" at offsets 10..20 and a span
                                // 13..16 give startInText 3 and endInText 6. That yields lead
                                // "abc", middle "def" and trail "ghij".
                                val (lead, textElem, trail) =
                                    if (startInText <= n.text.length && endInText >= 0) {
                                        val leadText = if (startInText > 0) {
                                            n.copyText(
                                                n.text.substring(
                                                    0,
                                                    max(0, startInText)
                                                )
                                            )
                                        } else {
                                            null
                                        }
                                        val middleText = n.copyText(
                                            n.text.substring(
                                                max(0, startInText),
                                                min(n.text.length, endInText)
                                            )
                                        )
                                        val trailText = if (endInText < n.text.length) {
                                            n.copyText(
                                                n.text.substring(
                                                    min(
                                                        n.text.length,
                                                        endInText
                                                    )
                                                )
                                            )
                                        } else {
                                            null
                                        }
                                        Triple(leadText, middleText, trailText)
                                    } else {
                                        // Without a valid overlap inside the text, the whole node
                                        // is styled as it is.
                                        Triple(null, n, null)
                                    }

                                // Only the middle piece gets the new styler. Styling from earlier
                                // spans reaches every piece through copyText.
                                si.span.apply(textElem)

                                // The node is swapped in place within result, the lead goes before
                                // it and the trail after it. This relies on n still being a child
                                // of result.
                                var idxInResult = result.children.indexOf(n)
                                result.children[idxInResult] = textElem
                                if (lead != null) {
                                    result.children.add(idxInResult, lead)
                                    idxInResult++
                                }
                                if (trail != null) {
                                    result.children.add(idxInResult + 1, trail)
                                }

                                if (lead != null) {
                                    newNodes.add(lead)
                                }
                                newNodes.add(textElem)
                                if (trail != null) {
                                    newNodes.add(trail)
                                }
                            } else {
                                newNodes.add(n)
                            }
                            nodePos += n.text.length
                        }
                    }
                    // The split pieces replace the remembered nodes, so a deeper span splits the
                    // current pieces with offsets that still add up.
                    lastSpanNodes = newNodes
                }

                // Emits whatever text follows the last top-level span.
                result.children.addAll(
                    createTextElement(
                        builder.buffer.substring(currentPos, builder.buffer.length),
                        font,
                        fill,
                        lc
                    ).children
                )
            } else {
                // Text that is not HTML goes straight to createTextElement.
                result.children.addAll(createTextElement(text, font, fill, lc).children)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.getGlobal().severe("Error parsing text: $text")
            // Every parse or layout failure ends in one unstyled Text holding the raw input.
            result = TextFlow(Text(text))
        }

        // strip trailing line breaks
        while (result.children.isNotEmpty()) {
            // Only the last child is trimmed. A child trimmed to empty stops the loop and is
            // removed by the filter below.
            val lastNode = result.children.last() as? Text
            if (lastNode?.text?.endsWith("\n") == true) {
                val lastText = result.children.last() as? Text
                lastText?.text = StringUtils.stripEnd((result.children.last() as Text).text, "\n")
            } else {
                break
            }
        }

        // This drops empty Text nodes, such as zero-length pieces from splits or a trailing child
        // emptied above.
        result.children.removeIf { it is Text && it.text.isNullOrEmpty() }
        return result
    }

    /**
     * With a layout context, the text is linkified and given emoji support. Without one, an
     * emoji-aware flow is used, and a missing font is read from the "agendafonttitle" property
     * with a default of "14:0".
     */
    private fun createTextElement(
        text: String,
        font: Font?,
        color: Color?,
        lc: LayoutContext?
    ): TextFlow {
        return if (lc != null) {
            Utils.linkifiedText(text, lc, font, color, true, true)
                .also(DialogUtils::addEmojiSupport)
        } else {
            DialogUtils.getEmojiTextFlow(
                text,
                font ?: PropertyUtils.getFontProperty(
                    "agendafonttitle",
                    "14:0"
                ), color
            )
        }
    }

    /**
     * Creates a sibling Text with the same font, fill, click handler, inline style and style
     * classes, so split pieces keep the styling they already had.
     */
    private fun Text.copyText(content: String): Text {
        return Text(content).also {
            it.font = this.font
            it.fill = this.fill
            it.onMouseClicked = this.onMouseClicked
            it.style = this.style
            it.styleClass.setAll(this.styleClass)
        }
    }

    /**
     * Walks one jsoup node recursively, appending its text to builder.buffer and recording styled
     * ranges in builder.spans. indent is the list nesting depth, and color is the ARGB colour
     * inherited from an enclosing span.
     */
    private fun appendNode(
        node: org.jsoup.nodes.Node,
        builder: StyledTextBuilder,
        indent: Int,
        color: Int?
    ) {
        if (node is TextNode) {
            val wholeText = node.wholeText
            builder.append(wholeText)
            // An inherited colour becomes an ActionBarOverlay span covering exactly the text just
            // appended.
            if (color != null) {
                val textStyler: TextStyler = ActionBarOverlay(color)
                builder.addSpan(
                    textStyler,
                    builder.buffer.length - node.wholeText.length,
                    builder.buffer.length
                )
            }
        }

        // Non-element nodes give a null tag name and fall to the else branch.
        when ((node as? Element)?.tag()?.name?.toLowerCase()) {
            "a" -> {
                val textStyler: TextStyler = HyperlinkTextStyler(node.attr("href"))
                // Inline tags render their children first. The span is then added from the
                // returned start offset to the current end of the buffer.
                val aStart = appendChildSpans(node, indent, builder, color)
                builder.addSpan(textStyler, aStart, builder.buffer.length)
            }

            "b" -> {
                val typefaceStyle: TextStyler = TypefaceStyle(Typeface.BOLD)
                val bStart = appendChildSpans(node, indent, builder, color)
                builder.addSpan(typefaceStyle, bStart, builder.buffer.length)
            }

            "i" -> {
                val typefaceStyle: TextStyler = TypefaceStyle(Typeface.ITALIC)
                val iStart = appendChildSpans(node, indent, builder, color)
                builder.addSpan(typefaceStyle, iStart, builder.buffer.length)
            }

            "p" -> {
                // A paragraph ends with one line break after its content.
                appendChildSpans(node, indent, builder, color)
                builder.append("\n")
            }

            "u" -> {
                val textStyler: TextStyler = UnderlineLinkStyler()
                val uStart = appendChildSpans(node, indent, builder, color)
                builder.addSpan(textStyler, uStart, builder.buffer.length)
            }

            "br" -> builder.append("\n")

            "ol" -> {
                // A top-level list first moves to a new line if needed and then adds a blank line.
                if (indent == 0 && !builder.endsWithText("\n")) {
                    builder.append("\n")
                }
                builder.append("\n")
                // Blank whitespace nodes are skipped, so they get no number, and idx counts only
                // the remaining items. Items recurse with indent + 1 and no colour.
                for ((idx, n) in node.childNodes().filterNot { it is TextNode && it.isBlank }.withIndex()) {
                    if (!builder.endsWithText("\n")) {
                        builder.append("\n")
                    }
                    (0..indent * 3).forEach { _ -> builder.append(" ") }
                    builder.append("${idx + 1}. ")
                    appendNode(n, builder, indent + 1, null)
                    if (!builder.endsWithText("\n")) {
                        builder.append("\n")
                    }
                }
                // Only a top-level list adds a closing blank line.
                if (indent == 0) {
                    builder.append("\n")
                }
            }

            "ul" -> {
                if (indent == 0 && !builder.endsWithText("\n")) {
                    builder.append("\n")
                }
                builder.append("\n")
                for (n in node.childNodes().filterNot { it is TextNode && it.isBlank }) {
                    if (!builder.endsWithText("\n")) {
                        builder.append("\n")
                    }
                    (0..indent * 3).forEach { _ -> builder.append(" ") }
                    builder.append("- ")
                    appendNode(n, builder, indent + 1, null)
                    if (!builder.endsWithText("\n")) {
                        builder.append("\n")
                    }
                }
                if (indent == 0) {
                    builder.append("\n")
                }
            }

            "font" -> {
                // If the colour attribute fails to parse, the exception is printed and the colour
                // stays null.
                var lastColor: Int? = null
                try {
                    if (node.hasAttr("color")) {
                        lastColor = UiUtils.parseHexColor(node.attr("color"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A blank face or size attribute is passed on as null.
                val taskUtils: TextStyler = TaskUtils(
                    blankToNull(node.attr("face")),
                    blankToNull(node.attr("size")),
                    lastColor
                )
                val fontStart = appendChildSpans(node, indent, builder, color)
                builder.addSpan(taskUtils, fontStart, builder.buffer.length)
            }

            "span" -> {
                var spanColor: Int? = null
                val style = node.attr("style")
                // Spaces are removed from each declaration. For example, "color: rgb(10, 20, 30)"
                // becomes "color:rgb(10,20,30)", which matches and gives an opaque ARGB made from
                // 10, 20 and 30. Any other colour form leaves spanColor null.
                val styles = style?.split(";")?.map { it.replace(" ", "") }

                if (styles != null) {
                    for (atr in styles) {
                        val rule = atr.split(":")
                        if (rule.size == 2 && rule[0] == "color" && rule[1]
                                .startsWith("rgb(")
                        ) {
                            val colorRegexp =
                                Pattern.compile("rgb\\((\\d+),(\\d+),(\\d+)\\)").matcher(rule[1])
                            if (colorRegexp.find()) {
                                spanColor = UiUtils.toOpaqueArgb(
                                    colorRegexp.group(1).toInt(), colorRegexp.group(2).toInt(),
                                    colorRegexp.group(3).toInt()
                                )
                            }
                        }
                    }
                }

                // The children get spanColor in place of the inherited colour. A span without an
                // rgb colour therefore clears the outer one.
                for (n in node.childNodes()) {
                    appendNode(n, builder, indent, spanColor)
                }
            }

            else -> for (n in node.childNodes()) {
                appendNode(n, builder, indent, color)
            }
        }
    }

    private fun blankToNull(value: String): String? {
        if (StringUtils.isBlank(value)) {
            return null
        }
        return value
    }

    /**
     * Renders the children into a separate builder, appends its text, and shifts its spans by the
     * old buffer length. For example, with 7 characters already in the buffer, a child span (0,3)
     * becomes (7,10). The return value is that offset, the start of the children's text.
     */
    private fun appendChildSpans(
        node: org.jsoup.nodes.Node,
        indent: Int,
        builder: StyledTextBuilder,
        color: Int?
    ): Int {
        val childBuilder = StyledTextBuilder()
        for (child in node.childNodes()) {
            appendNode(child, childBuilder, indent, color)
        }
        val offset = builder.buffer.length
        builder.buffer.append(childBuilder.buffer.toString())
        for (span in childBuilder.spans) {
            builder.spans.add(
                StyledSpan(
                    span.span,
                    span.start + offset,
                    span.end + offset
                )
            )
        }
        return offset
    }
}
