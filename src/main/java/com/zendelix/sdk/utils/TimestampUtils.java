package com.zendelix.sdk.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to convert ISO8601 timestamps to millis (long), and back.
 */
public class TimestampUtils {

    /**
     * Creates the ISO8601 timestamp String from millis.
     *
     * @param timestamp        the timestamp
     * @param includeMillisSec true, if the ISO8601 timestamp String should be with milliseconds
     * @return the ISO8601 timestamp String
     */
    public static String iso8601Timestamp(long timestamp, boolean includeMillisSec) {
        // Example: 1500 with includeMillisSec true gives "1970-01-01T00:00:01.500Z", with false
        // "1970-01-01T00:00:01Z". Without millis the half second is dropped, not rounded.
        return createIso8601Formatter(includeMillisSec)
                .format(new Date(timestamp));
    }

    /**
     * Creates the ISO8601 timestamp String from current time, with optional millis.
     *
     * @param includeMillisSec true, if the ISO8601 timestamp String should be with milliseconds
     * @return the ISO8601 timestamp String
     */
    public static String iso8601Timestamp(boolean includeMillisSec) {
        return createIso8601Formatter(includeMillisSec)
                .format(new Date());
    }

    /**
     * Creates the ISO8601 timestamp String from millis.
     *
     * @param timestamp the timestamp
     * @return the ISO8601 timestamp String
     */
    public static String iso8601Timestamp(long timestamp) {
        return iso8601Timestamp(timestamp, false);
    }

    /**
     * Creates the ISO8601 timestamp String from current time.
     *
     * @return the ISO8601 timestamp String
     */
    public static String iso8601Timestamp() {
        return iso8601Timestamp(false);
    }

    /**
     * Return millis from an ISO8601 timestamp String.
     *
     * @param iso8601Timestamp the ISO8601 timestamp String
     * @return millis
     */
    public static long millisFromIso8601Timestamp(String iso8601Timestamp) {
        try {
            // The pattern without millis is tried first. An input carrying ".SSS" fails it at the
            // '.' and falls through to the millis pattern, so such input always prints a stack
            // trace even when the second parse succeeds.
            return createIso8601Formatter(false)
                    .parse(iso8601Timestamp)
                    .getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                return createIso8601Formatter(true)
                        .parse(iso8601Timestamp)
                        .getTime();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        // Reached when neither pattern matches. 0 is also the result for "1970-01-01T00:00:00Z",
        // so callers cannot tell the two apart.
        return 0;
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. The trailing
     * 'Z' is a literal, so only UTC strings are written and accepted; an offset such as "+02:00"
     * does not parse.
     */
    private static DateFormat createIso8601Formatter(final boolean includeMillis) {
        final String pattern;
        if (includeMillis) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        } else {
            pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }

        // English locale keeps the output independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // UTC makes the literal 'Z' hold both when formatting and when parsing.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
