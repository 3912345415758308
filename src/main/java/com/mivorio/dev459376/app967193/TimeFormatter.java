package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on, for milliseconds. */
    public static String formatTime(int milliseconds) {
        return formatDuration(milliseconds / 1000);
    }

    /** "m:ss", or "h:mm:ss" from an hour on, for seconds. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format with the bytes so far and the total, each as a size such as "1.2 MB". */
    public static String formatByteProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in kilobytes, which an int-based progress bar holds. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
