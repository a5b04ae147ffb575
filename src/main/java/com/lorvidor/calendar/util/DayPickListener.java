/*
 * A single callback that gives an implementer a picked date as separate year, month and day
 * integers.
 */
package com.lorvidor.calendar.util;

public interface DayPickListener {

    void onDayPicked(int year, int month, int day);
}
