/*
 * Warms up the library's emoji table early.
 */
package com.mirelia.android.cutecut.emoji;

import android.content.Context;

/**
 * Loads the emoji table that EmojiParser uses. The table is the emoji-java library's
 * (com.vdurmont:emoji-java), which reads it once, the first time its own EmojiManager is used.
 */
public class EmojiManager {
    /**
     * Only called below API 23. Loading it ahead keeps that first read off the text that needs it.
     */
    public static void loadEmojis(Context context) {
        // Called only to trigger the load; the returned set is not used.
        com.vdurmont.emoji.EmojiManager.getAll();
    }
}
