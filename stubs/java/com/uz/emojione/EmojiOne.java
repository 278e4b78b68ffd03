// A stand-in for com.uz.emojione.EmojiOne (the EmojiOne library for JavaFX, served by no Maven registry):
// looks emoji up and splits a text into plain text and emoji, for a small table of common emoji.
package com.uz.emojione;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmojiOne {

    private static final String[][] TABLE = {
        {":grinning:", "1f600"}, {":smiley:", "1f603"}, {":smile:", "1f604"}, {":grin:", "1f601"},
        {":laughing:", "1f606"}, {":sweat_smile:", "1f605"}, {":joy:", "1f602"}, {":slight_smile:", "1f642"},
        {":wink:", "1f609"}, {":blush:", "1f60a"}, {":innocent:", "1f607"}, {":heart_eyes:", "1f60d"},
        {":kissing_heart:", "1f618"}, {":yum:", "1f60b"}, {":stuck_out_tongue:", "1f61b"}, {":sunglasses:", "1f60e"},
        {":smirk:", "1f60f"}, {":neutral_face:", "1f610"}, {":thinking:", "1f914"}, {":confused:", "1f615"},
        {":worried:", "1f61f"}, {":slight_frown:", "1f641"}, {":cry:", "1f622"}, {":sob:", "1f62d"},
        {":angry:", "1f620"}, {":rage:", "1f621"}, {":scream:", "1f631"}, {":flushed:", "1f633"},
        {":sleeping:", "1f634"}, {":mask:", "1f637"}, {":thumbsup:", "1f44d"}, {":thumbsdown:", "1f44e"},
        {":ok_hand:", "1f44c"}, {":clap:", "1f44f"}, {":wave:", "1f44b"}, {":pray:", "1f64f"},
        {":muscle:", "1f4aa"}, {":raised_hands:", "1f64c"}, {":heart:", "2764"}, {":broken_heart:", "1f494"},
        {":star:", "2b50"}, {":sparkles:", "2728"}, {":fire:", "1f525"}, {":tada:", "1f389"},
        {":gift:", "1f381"}, {":birthday:", "1f382"}, {":sunny:", "2600"}, {":cloud:", "2601"},
        {":umbrella:", "2614"}, {":snowflake:", "2744"}, {":coffee:", "2615"}, {":beers:", "1f37b"},
        {":pizza:", "1f355"}, {":calendar:", "1f4c5"}, {":alarm_clock:", "23f0"}, {":email:", "1f4e7"},
        {":telephone:", "260e"}, {":bulb:", "1f4a1"}, {":check:", "2714"}, {":x:", "274c"},
        {":warning:", "26a0"}, {":question:", "2753"}, {":exclamation:", "2757"}, {":100:", "1f4af"},
        {":rocket:", "1f680"}, {":house:", "1f3e0"}, {":car:", "1f697"}, {":airplane:", "2708"},
        {":flag_de:", "1f1e9-1f1ea"}, {":flag_us:", "1f1fa-1f1f8"}, {":flag_gb:", "1f1ec-1f1e7"},
    };

    private static final EmojiOne INSTANCE = new EmojiOne();

    private final Map<String, Emoji> byShortname = new LinkedHashMap<>();
    private final Map<String, Emoji> byUnicode = new LinkedHashMap<>();
    /** The emoji characters, longest first, so that a sequence wins over its first code point. */
    private final List<Emoji> byLength = new ArrayList<>();

    private EmojiOne() {
        for (String[] row : TABLE) {
            Emoji emoji = new Emoji(row[0], row[1]);
            byShortname.put(emoji.a, emoji);
            byUnicode.put(emoji.unicode, emoji);
            byLength.add(emoji);
        }
        byLength.sort(Comparator.comparingInt((Emoji e) -> e.characters().length()).reversed());
    }

    public static EmojiOne getInstance() {
        return INSTANCE;
    }

    /** The emoji with this shortname (":smile:"), hex code ("1f604") or character; null if it is not known. */
    public Emoji getEmoji(String code) {
        if (code == null) {
            return null;
        }
        Emoji emoji = byShortname.get(code);
        if (emoji == null) {
            emoji = byUnicode.get(code.toLowerCase());
        }
        if (emoji == null) {
            for (Emoji e : byLength) {
                if (e.characters().equals(code.replace("\uFE0F", ""))) {
                    return e;
                }
            }
        }
        return emoji;
    }

    /**
     * Splits the text into a list of Strings (plain text) and Emoji, in order. Emoji characters are always
     * recognised; shortnames such as ":smile:" only when withShortnames is true.
     */
    public List<Object> toEmojiAndText(String text, boolean withShortnames) {
        List<Object> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            Emoji found = null;
            int length = 0;
            for (Emoji e : byLength) {
                String chars = e.characters();
                if (text.startsWith(chars, i)) {
                    found = e;
                    length = chars.length();
                    break;
                }
            }
            if (found == null && withShortnames && text.charAt(i) == ':') {
                int end = text.indexOf(':', i + 1);
                if (end > i + 1) {
                    found = byShortname.get(text.substring(i, end + 1));
                    length = end + 1 - i;
                }
            }
            if (found == null) {
                plain.append(text.charAt(i));
                i++;
                continue;
            }
            i += length;
            if (i < text.length() && text.charAt(i) == '\uFE0F') {
                i++;
            }
            if (plain.length() > 0) {
                parts.add(plain.toString());
                plain.setLength(0);
            }
            parts.add(found);
        }
        if (plain.length() > 0) {
            parts.add(plain.toString());
        }
        return parts;
    }
}
