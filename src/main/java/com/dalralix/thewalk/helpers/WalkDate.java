package com.dalralix.thewalk.helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * Helpers for timestamps in seconds since the epoch
 */
public class WalkDate {

    /**
     * Returns a timestamp of now in seconds since the epoch
     */
    public static double doubleTime() {
        return WalkDate.doubleTime(new Date());
    }

    /**
     * Returns a timestamp of the given date in seconds since the epoch
     */
    public static double doubleTime(Date date) {
        return date.getTime() / 1000.0;
    }

    /**
     * Returns the offset in seconds from UTC to the local timezone, including DST
     */
    public static int timezoneOffset() {
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000;
    }
}
