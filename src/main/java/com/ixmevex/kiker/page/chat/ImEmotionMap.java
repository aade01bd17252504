package com.ixmevex.kiker.page.chat;

import android.content.Context;

/**
 * Emotions in chat are plain Unicode emoji, typed with the keyboard and drawn by the platform
 * font, so there is no image table to load.
 */
public class ImEmotionMap {
    public static void initEmotionMap(Context context) {
    }
}
