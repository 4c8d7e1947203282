/*
 * Static string helpers for playback times, percentages and byte sizes, all built on
 * String.format.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for durations, positions and download sizes.
 */
public class TimeFormatter {

    /**
     * seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String format(long seconds) {
        // For 3725 s, hours is 1, minutes 2 and seconds 5, giving "1:02:05"; 65 s gives "1:05".
        final long hours = seconds / 3600;
        final long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * A position or duration in milliseconds, as format shows it.
     */
    public static String formatMillis(long millis) {
        return format(millis / 1000);
    }

    /**
     * How much of durationSeconds positionSeconds is, as a whole percentage.
     */
    public static String formatPercent(long positionSeconds, long durationSeconds) {
        // Integer division truncates, so 59 of 240 gives 24%; a durationSeconds of 0 throws
        // ArithmeticException.
        return String.format(Locale.US, "%d%%", positionSeconds * 100 / durationSeconds);
    }

    public static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        // format takes the two size texts in order, progress first, as in "%1$s of %2$s".
        return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatDownloadedSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, small enough for a ProgressBar's int range.
     */
    public static int toProgressValue(long bytes) {
        // Truncates, so 1535 bytes gives 1; the int range covers up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}
