/*
 * Turns a jsoup node tree into plain text wrapped near a fixed width, as a visitor driven by a
 * traversal. head emits text nodes, and it emits prefixes for list items, definition terms,
 * paragraphs, headings and table rows. tail ends block elements with a line break and follows each
 * link with its absolute href in angle brackets. Both go through appendWrapped, which counts the
 * characters on the current line to decide where to break. Read the text with toString once the
 * traversal is done.
 */
package com.prilelia.common.formatting;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public final class HtmlToText implements NodeVisitor {
    private final SyncMarker settings;
    /**
     * Target column count; a piece that would push the current line past this is split into words.
     */
    private int width = 80;
    private int lineLength;
    private final StringBuilder output;

    private HtmlToText(SyncMarker settings) {
        this.settings = settings;
        this.lineLength = 0;
        this.output = new StringBuilder();
    }

    public HtmlToText(SyncMarker settings, byte accessTag) {
        this(settings);
    }

    @Override
    public final void head(Node node, int depth) {
        String name = node.nodeName();
        if (node instanceof TextNode) {
            this.appendWrapped(((TextNode)node).text());
        } else {
            if (name.equals("li")) {
                this.appendWrapped("\n * ");
            } else {
                if (name.equals("dt")) {
                    this.appendWrapped("  ");
                } else {
                    if (StringUtil.in(name, new String[]{"p", "h1", "h2", "h3", "h4", "h5", "tr"})) {
                        this.appendWrapped("\n");
                    }
                }
            }
        }
    }

    @Override
    public final void tail(Node node, int depth) {
        String name = node.nodeName();
        if (StringUtil.in(name, new String[]{"br", "dd", "dt", "p", "h1", "h2", "h3", "h4", "h5"})) {
            this.appendWrapped("\n");
        } else {
            if (name.equals("a")) {
                // Runs after the link's children, so " <url>" follows the link text.
                this.appendWrapped(String.format(" <%s>", new Object[]{node.absUrl("href")}));
            }
        }
    }

    private void appendWrapped(String text) {
        // A piece starting with a newline begins a fresh line, so the count restarts before its
        // length is added.
        if (text.startsWith("\n")) {
            this.lineLength = 0;
        }
        // A lone space is dropped when the output is empty or already ends in a space or newline,
        // so whitespace does not pile up; any other piece passes.
        if (!text.equals(" ") || this.output.length() != 0 && !StringUtil.in(
            this.output.substring(this.output.length() - 1), new String[]{" ", "\n"})) {
            if (text.length() + this.lineLength > this.width) {
                // Splitting drops the whitespace itself; spaces are put back one per word below.
                // For example, at line length 75, "hello world" (11) would reach 86, so "hello "
                // (6) would reach 81 and starts a new line at length 6, then "world" brings it to
                // 11.
                String[] wordsWithSpace = text.split("\\s+");

                for(int i =0; i < wordsWithSpace.length; ++i) {
                    String word = wordsWithSpace[i];
                    int last = 0;
                    // Only the last word gets no trailing space, so the piece does not end in an
                    // extra space.
                    if (i == wordsWithSpace.length - 1) {
                        last = 1;
                    }
                    if (last == 0) {
                        word = word + " ";
                    }
                    if (word.length() + this.lineLength > this.width) {
                        this.output.append("\n").append(word);
                        this.lineLength = word.length();
                    } else {
                        this.output.append(word);
                        this.lineLength += word.length();
                    }
                }
            } else {
                this.output.append(text);
                this.lineLength += text.length();
            }
        }
    }

    @Override
    public final String toString() {
        return this.output.toString();
    }

}
