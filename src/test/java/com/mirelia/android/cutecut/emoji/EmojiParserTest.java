/*
 * Checks that an emoji is stored as an HTML decimal entity and read back unchanged, while other
 * text stays as is.
 */
package com.mirelia.android.cutecut.emoji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmojiParserTest {
    @Test
    public void emojisRoundTripThroughHtmlDecimalEntities() {
        String text = "Hi \uD83D\uDE00 & bye";

        String stored = EmojiParser.parseToHtmlDecimal(text);

        // The surrogate pair is code point U+1F600, and 0x1F600 = 128512; the ampersand is not
        // escaped.
        assertEquals("Hi &#128512; & bye", stored);
        assertEquals(text, EmojiParser.parseToUnicode(stored));
    }
}
