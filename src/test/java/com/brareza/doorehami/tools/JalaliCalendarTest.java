/*
 * Checks JalaliCalendar.gregorianToJalali against known Gregorian days, comparing the zero-padded
 * year/month/day text of the result.
 */
package com.brareza.doorehami.tools;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Order and comment dates are shown in the Jalali calendar; the callers pass Calendar.MONTH as it is (0-based). */
public class JalaliCalendarTest {

    private static String jalali(int year, int calendarMonth, int day) {
        return JalaliCalendar.gregorianToJalali(new JalaliCalendar.YearMonthDate(year, calendarMonth, day)).toString();
    }

    @Test
    public void knownDaysConvert() {
        assertEquals("1403/01/01", jalali(2024, Calendar.MARCH, 20));
        assertEquals("1378/10/11", jalali(2000, Calendar.JANUARY, 1));
        assertEquals("1404/07/01", jalali(2025, Calendar.SEPTEMBER, 23));
    }

    @Test
    public void leapYearEndsOnTheThirtiethOfEsfand() {
        // 1403 is a leap year, so 20 March 2025 is its 30th of Esfand and the new year starts a
        // day later, while 20 March 2023 is only the 29th of 1401.
        assertEquals("1403/12/30", jalali(2025, Calendar.MARCH, 20));
        assertEquals("1404/01/01", jalali(2025, Calendar.MARCH, 21));
        assertEquals("1401/12/29", jalali(2023, Calendar.MARCH, 20));
    }
}
