/*
 * Static helpers that parse dd/MM/yyyy and dd/MM/yyyy HH:mm:ss strings into Dates, give today's
 * midnight, compare two dates and test whether the clock is inside a daily window. The parsing
 * methods share the formatter fields and are synchronized on the class, since SimpleDateFormat
 * keeps mutable state while it works; each returns null when the text does not parse.
 */
package com.zalratro.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final SimpleDateFormat FORMAT_DATE_TO_STRING_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat FORMAT_STRING_TO_DATE_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat FORMAT_STRING_TO_DATE_DD_MM_YYYY_HH_MM_SS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");



    public static synchronized Date getStartTimeToday() {
        try {
            // Formatting now as dd/MM/yyyy drops the time of day, so parsing it back gives
            // 00:00:00 of today in the default time zone.
            return FORMAT_STRING_TO_DATE_DD_MM_YYYY.parse(FORMAT_DATE_TO_STRING_DD_MM_YYYY.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized Date getStringToDateDDMMYYYY(String date) {
        try {
            return FORMAT_STRING_TO_DATE_DD_MM_YYYY.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean compareToBeforeOrEquals(Date d1, Date d2) {
        if (d1 != null && d2 != null) {
            // Compares to the millisecond; if either argument is null the result is false rather
            // than an exception.
            return d1.before(d2) || d1.compareTo(d2) == 0;
        } else {
            return false;
        }
    }

    public static synchronized Date getStringToDateDDMMYYYYHHMMSS(String date) {
        try {
            return FORMAT_STRING_TO_DATE_DD_MM_YYYY_HH_MM_SS.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // true only between 05:00 and 23:00 of the current day
    public static boolean isTimeActiveApp() {
        Calendar timeBegin = Calendar.getInstance();
        timeBegin.set(Calendar.HOUR_OF_DAY, 5);
        timeBegin.set(Calendar.MINUTE, 0);
        // Milliseconds are not reset, so each bound keeps the millisecond of the current instant.
        timeBegin.set(Calendar.SECOND, 0);
        Calendar timeEnd = Calendar.getInstance();
        timeEnd.set(Calendar.HOUR_OF_DAY, 23);
        timeEnd.set(Calendar.MINUTE, 0);
        timeEnd.set(Calendar.SECOND, 0);
        System.out.println(timeBegin.getTime());
        System.out.println(timeEnd.getTime());
        Date currentDate = new Date();
        // Strict after and before, so an instant equal to either bound counts as outside the
        // window.
        return  currentDate.after(timeBegin.getTime()) && currentDate.before(timeEnd.getTime());
    }
}
