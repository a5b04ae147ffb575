package com.lorvidor.calendar.util;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Page arithmetic of the month and week calendars. Months are one-based here.
 */
public class DateUtil {

    /** Months from (year1, month1) to (year2, month2); negative when the second is earlier. */
    public static int monthsBetween(int year1, int month1, int year2, int month2) {
        return (year2 - year1) * 12 + (month2 - month1);
    }

    /** Weeks (Sunday to Saturday rows) from the week holding the first date to the second's. */
    public static int weeksBetween(int year1, int month1, int day1, int year2, int month2, int day2) {
        LocalDate start = weekStart(new LocalDate(year1, month1, day1));
        LocalDate end = weekStart(new LocalDate(year2, month2, day2));
        return Days.daysBetween(start, end).getDays() / 7;
    }

    // Joda numbers Monday 1 .. Sunday 7, so % 7 gives the days since the last Sunday.
    private static LocalDate weekStart(LocalDate date) {
        return date.minusDays(date.getDayOfWeek() % 7);
    }
}
