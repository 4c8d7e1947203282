/*
 * Tries a fixed list of date patterns in order, from full RFC 822 down to a bare year, and returns
 * the first one that consumes the whole text.
 */
package com.mivorio.dev137436.app264701;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates episodes carry: RFC 822 (as in RSS), an ISO 8601 style date-time (with an
 * RFC 822 offset or none) or date, or a bare year.
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    /**
     * The date, or null when text matches none of the patterns as a whole.
     */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            // A fresh ParsePosition and formatter for each pattern keep one attempt's stopping
            // point from carrying into the next.
            final ParsePosition position = new ParsePosition(0);
            final Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            // Example: for "2020-05-01 extra", "yyyy-MM-dd" stops at index 10 and "yyyy" stops at
            // 4, both short of 16, so the method returns null.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
