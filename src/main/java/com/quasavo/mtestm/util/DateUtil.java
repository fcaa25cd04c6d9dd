/*
 * Date helpers built on Calendar and SimpleDateFormat, working in the device's default time zone.
 */
package com.quasavo.mtestm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String format(Date date, String pattern) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm" in the device's time zone.
     */
    public static String getDateTimeString(Date date) {
        return format(date, "yyyy-MM-dd HH:mm");
    }

    public static Date getDateAfter(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative count moves backwards, and the month and year roll over, so 31 January plus 1
        // gives 1 February.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Calendar days from earlier to later in the device's time zone: today 00:10 and yesterday 23:50
     * are 1 day apart.
     */
    public static long daysBetween(Date later, Date earlier) {
        // Rounding absorbs daylight-saving days of 23 or 25 hours: 23 hours is about 0.958 days,
        // which rounds to 1.
        return Math.round((startOfDay(later) - startOfDay(earlier)) / (24.0 * 3600 * 1000));
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
