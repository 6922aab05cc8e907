/*
 * Two stateless static calls that pass the input straight to emoji-java and return its result.
 */
package com.mirelia.android.cutecut.emoji;

/**
 * Converts text between emoji characters and HTML decimal entities, which is how TextSegment
 * stores emojis below API 23. The work is done by the emoji-java library
 * (com.vdurmont:emoji-java).
 */
public class EmojiParser {
    /**
     * "&#128512;" gives the emoji it names. The library also turns aliases such as ":smile:" into
     * their emojis.
     */
    public static String parseToUnicode(String input) {
        return com.vdurmont.emoji.EmojiParser.parseToUnicode(input);
    }

    /**
     * Each emoji gives its code points as "&#NNNN;" entities; other characters stay as they are.
     */
    public static String parseToHtmlDecimal(String input) {
        return com.vdurmont.emoji.EmojiParser.parseToHtmlDecimal(input);
    }
}
