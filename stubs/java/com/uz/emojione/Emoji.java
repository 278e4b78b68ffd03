// A stand-in for com.uz.emojione.Emoji (the EmojiOne library for JavaFX, served by no Maven registry):
// one emoji, known by its shortname (a) and by the hex code points of its character (unicode, e.g. "1f600").
package com.uz.emojione;

public class Emoji {

    /** The shortname, e.g. ":smile:"; the key under which the mail editor keeps recently used emoji. */
    public final String a;
    /** The hex code points, joined by '-', e.g. "1f1e9-1f1ea". */
    public final String unicode;

    Emoji(String a, String unicode) {
        this.a = a;
        this.unicode = unicode;
    }

    /** The emoji's characters. */
    String characters() {
        StringBuilder sb = new StringBuilder();
        for (String cp : unicode.split("-")) {
            sb.appendCodePoint(Integer.parseInt(cp, 16));
        }
        return sb.toString();
    }
}
