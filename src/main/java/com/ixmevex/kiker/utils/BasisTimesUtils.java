package com.ixmevex.kiker.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts: countdowns and "how long ago" labels.
 */
public class BasisTimesUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * A number of seconds as "HH:mm:ss" (hours are not wrapped at 24); negative counts give
     * 00:00:00.
     */
    public static String getDate(long seconds) {
        long s = Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }

    /**
     * Epoch milliseconds (as a decimal string) as "just now", "5 minutes ago", "3 hours ago",
     * "yesterday", "4 days ago" or, from 30 days on, the date "yyyy-MM-dd". A text that is not a
     * number is returned unchanged.
     */
    public static String getTimeStateNew(String millis) {
        long time;
        try {
            time = Long.parseLong(millis.trim());
        } catch (Exception e) {
            return millis;
        }
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < HOUR) {
            return plural(diff / MINUTE, "minute");
        } else if (diff < DAY) {
            return plural(diff / HOUR, "hour");
        } else if (diff < 2 * DAY) {
            return "yesterday";
        } else if (diff < 30 * DAY) {
            return plural(diff / DAY, "day");
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }
}
