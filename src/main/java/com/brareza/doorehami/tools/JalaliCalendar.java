package com.brareza.doorehami.tools;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts Gregorian dates to the Jalali (Persian solar) calendar.
 */
public class JalaliCalendar {

    /**
     * A year, month and day. As input to gregorianToJalali the month is 0-based, as Calendar.MONTH
     * gives it; in the result the month is 1-based, e.g. 1403/01/01.
     */
    public static class YearMonthDate {
        private final int year, month, date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        @Override
        public String toString() {
            return year + "/" + (month < 10 ? "0" : "") + month + "/" + (date < 10 ? "0" : "") + date;
        }
    }

    /** Leap years of the 33-year arithmetic cycle. */
    private static int yearLength(int jy) {
        return (25 * jy + 11) % 33 < 8 ? 366 : 365;
    }

    public static YearMonthDate gregorianToJalali(YearMonthDate gregorian) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(gregorian.year, gregorian.month, gregorian.date);
        // Days since 1 Farvardin 1349, which was 21 March 1970 (day 79 of the Unix epoch).
        long days = cal.getTimeInMillis() / 86400000L - 79;
        int jy = 1349;
        while (days < 0) {
            jy--;
            days += yearLength(jy);
        }
        while (days >= yearLength(jy)) {
            days -= yearLength(jy);
            jy++;
        }
        int d = (int) days;
        // The first six months have 31 days, the next five 30, the last 29 or 30.
        int jm = d < 186 ? d / 31 : 6 + (d - 186) / 30;
        int jd = d < 186 ? d % 31 : (d - 186) % 30;
        return new YearMonthDate(jy, jm + 1, jd + 1);
    }
}
