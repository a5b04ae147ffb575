/*
 * Draws seven day cells side by side for the week beginning on the given start date and maps a
 * tap's column to that date. Dates and lunar texts are worked out once in the constructor. The
 * selection is kept as a LocalDate and compared with each day when drawing.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;

import com.lorvidor.calendar.util.DayPickListener;
import com.lorvidor.calendar.util.LunarDate;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * One week page of WeekCalendarView: the seven days from the given Sunday with their lunar text,
 * today coloured and the selected day circled. A tap reports the day (month zero-based) to the
 * DayPickListener.
 */
public class WeekView extends DayCellView {

    private final LocalDate[] days = new LocalDate[7];
    private final String[] lunarTexts = new String[7];
    private LocalDate selected;

    public WeekView(Context context, TypedArray styleAttrs, DateTime startDate) {
        super(context, styleAttrs);
        // Only the date part is used; the time of the start is dropped.
        LocalDate start = startDate.toLocalDate();
        for (int i = 0; i < 7; i++) {
            // plusDays crosses month and year ends, so a week from 28 December runs to 3 January.
            days[i] = start.plusDays(i);
            lunarTexts[i] = new LunarDate(days[i].getYear(), days[i].getMonthOfYear(), days[i].getDayOfMonth()).getLunarText();
        }
    }

    @Override
    void onTap(float x, float y) {
        int column = (int) (x * 7 / getWidth());
        if (column >= 0 && column < 7) {
            LocalDate day = days[column];
            // LocalDate months are one-based, so one is taken off to report the zero-based month.
            pickDay(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            // Before any selection, selected is null and equals is false for every day, so nothing
            // is circled.
            drawDay(canvas, i * cellWidth, 0, cellWidth, getHeight(), days[i].getDayOfMonth(),
                    lunarTexts[i], days[i].equals(selected), days[i].equals(today), i);
        }
    }

    public void setOnWeekClickListener(DayPickListener listener) {
        this.dayPickListener = listener;
    }

    @Override
    public void setSelectedDate(int year, int month, int day) {
        selected = new LocalDate(year, month + 1, day);
        invalidate();
    }

    /** The first day (Sunday) of this week. */
    @Override
    public LocalDate getStartDate() {
        return days[0];
    }
}
