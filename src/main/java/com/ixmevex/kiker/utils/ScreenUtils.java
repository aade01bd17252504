/*
 * Converts dp to whole pixels with the display density and reads the screen width in pixels.
 */
package com.ixmevex.kiker.utils;

import android.content.Context;

/**
 * Screen metrics and dp conversion.
 */
public class ScreenUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
