package com.dalralix.thewalk.helpers;

import java.util.Locale;

/**
 * Formats times for display.
 */
public class FormatHelper {

    /**
     * "m:ss", with the hours in front ("h:mm:ss") past an hour.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
