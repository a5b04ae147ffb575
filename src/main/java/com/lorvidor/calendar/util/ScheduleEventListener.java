/*
 * Three per-day callbacks, for scroll, selection and click, each passing year, month and day.
 */
package com.lorvidor.calendar.util;

public interface ScheduleEventListener {

    void onDayScroll(int year, int month, int day);

    void onDaySelected(int year, int month, int day);

    void onDayClick(int year, int month, int day);
}
