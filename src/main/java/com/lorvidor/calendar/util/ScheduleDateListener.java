/*
 * Two date callbacks, each given as year, month and day: one for a change and one for a selection.
 */
package com.lorvidor.calendar.util;

public interface ScheduleDateListener {

    void onDateChanged(int year, int month, int day);

    void onDateSelected(int year, int month, int day);
}
