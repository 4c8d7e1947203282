/*
 * Converts between stored timestamp strings, feed dates and on-screen relative times. parseDate
 * tries each known format in UTC, formatTimestamp and currentTimestamp write the stored UTC form,
 * and formatRelative renders a date as a span measured against a given now.
 */
package com.mivorio.dev137436.app264701;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the RSS screens. Stored dates use TIMESTAMP_FORMAT in UTC, so their strings sort in
 * time order; feeds' pubDate values use the RFC 822 forms.
 */
final class DateUtils {
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Order matters: the stored form is tried first, then RFC 822 forms with and without the
     * weekday and the seconds.
     */
    private static final String[] FORMATS = {
            TIMESTAMP_FORMAT,
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
    };

    private DateUtils() {
    }

    /**
     * Returns null when the text matches none of the known formats.
     */
    static Date parseDate(String text) {
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // UTC matters only for the stored format, which has no zone; the other formats take
            // their offset from the Z field.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Trimming lets pubDate text padded with whitespace still match.
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }

    static String formatTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    static String currentTimestamp() {
        return formatTimestamp(new Date());
    }

    /**
     * Example: a date two hours before now gives "2 hr. ago".
     */
    static String formatRelative(Date date, Date now) {
        // Minutes are the smallest unit shown, and FORMAT_ABBREV_RELATIVE gives the short unit
        // forms.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
