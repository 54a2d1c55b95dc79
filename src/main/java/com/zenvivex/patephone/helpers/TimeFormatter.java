/*
 * Formats millisecond counts as "HH:mm:ss" and parses "HH:mm:ss.SSS" back to milliseconds, with
 * both formats pinned to UTC so a duration is not shifted by the device's time zone.
 */
package com.zenvivex.patephone.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeFormatter {
    private static final SimpleDateFormat millisFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        // Without UTC, formatting 0 in a zone with an offset would print that offset instead of
        // 00:00:00.
        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
        millisFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }

    /**
     * Example: 3723000 ms gives "01:02:03". HH counts only up to 23, so 25 hours (90000000 ms)
     * prints "01:00:00".
     */
    public static String formatTime(long time) {
        final Date date = new Date(time);
        return timeFormat.format(date);
    }

    /**
     * "00:01:02.500" parses to 62500. Unparsable or null input is logged and yields 0, the same as
     * a real zero.
     */
    public static long parseMillis(final String time) {
        long result = 0;
        try {
            final Date date = millisFormat.parse(time);
            result = date.getTime();
        } catch (Exception ignored) {
            Logger.logVerbose(TimeFormatter.class, "Error parsing duration");
        }

        return result;
    }
}
