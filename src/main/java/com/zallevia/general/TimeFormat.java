/*
 * Formats millisecond timestamps as day, month and year strings and as clock strings, using a
 * Calendar in the default time zone. It also turns a duration into minutes:seconds.
 */
package com.zallevia.general;

import java.util.Calendar;

public class TimeFormat {

    /**
     * Pads values 0 to 9 to two characters. Larger or negative values pass through unchanged.
     */
    public static String padTwoDigits(int num) {
        String to_pad = num + "";

        if (to_pad.length() < 2) {
            to_pad = "0" + to_pad;
        }

        return to_pad;
    }

    public static String formatDateTime(long time) {
        final Calendar res = Calendar.getInstance();

        res.setTimeInMillis(time);


        final String min = padTwoDigits(res.get(Calendar.MINUTE));
        final String hour = padTwoDigits(res.get(Calendar.HOUR_OF_DAY));
        final String year = res.get(Calendar.YEAR) + "";
        // Pattern is day.month.year - HH:MM, with day and month unpadded.
        return res.get(Calendar.DAY_OF_MONTH) + "" + "." + (res.get(Calendar.MONTH) + 1) + "." + year + " - " + hour + ":" + min;
    }

    public static String formatDateWithMonth(long time, String[] monthNames) {
        final Calendar res = Calendar.getInstance();

        res.setTimeInMillis(time);

        final String year = res.get(Calendar.YEAR) + "";
        // monthNames is indexed by Calendar.MONTH, which runs 0 to 11 from January, so it needs
        // twelve names in that order.
        return year + " " + res.get(Calendar.DAY_OF_MONTH) + ". " + monthNames[res.get(Calendar.MONTH)];
    }

    public static String formatDayMonth(long time) {

        final Calendar res = Calendar.getInstance();
        res.setTimeInMillis(time);
        final int month = res.get(Calendar.MONTH) + 1;

        return res.get(Calendar.DAY_OF_MONTH) + "." + month + ".";
    }

    /**
     * Format duration
     * 1 min 1 sec => 1:01
     *
     * @param time time in ms
     */
    public static String formatDuration(long time) {
        long full_min = time / 60000;

        // Seconds are truncated: 125500 ms gives 2 minutes and 5 seconds, "2:05".
        return full_min + ":" + padTwoDigits((int) (time - full_min * 60000) / 1000);
    }

    /**
     * Midnight of the same calendar day in the default time zone.
     */
    public static long startOfDay(long time) {
        final Calendar res = Calendar.getInstance();

        res.setTimeInMillis(time);

        res.set(Calendar.HOUR_OF_DAY, 0);
        res.set(Calendar.MINUTE, 0);
        res.set(Calendar.SECOND, 0);
        res.set(Calendar.MILLISECOND, 0);

        return res.getTimeInMillis();
    }
}
