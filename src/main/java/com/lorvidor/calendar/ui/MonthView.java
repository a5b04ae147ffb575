/*
 * Draws one calendar month as a grid of six rows and seven columns and maps taps back to days. The
 * constructor uses Calendar to work out the column of the 1st and the length of the month, and
 * computes each day's lunar text once. onDraw and onTap both place day d in cell d - 1 +
 * firstColumn, counted row by row.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;

import com.lorvidor.calendar.util.DayPickListener;
import com.lorvidor.calendar.util.LunarDate;

import org.joda.time.LocalDate;

import java.util.Calendar;

/**
 * One month page of MonthCalendarView: six rows of seven days (Sunday first), each day with its lunar
 * text; today's number is coloured and the selected day is circled. A tap on a day reports it
 * (month zero-based) to the DayPickListener.
 */
public class MonthView extends DayCellView {

    static final int ROWS = 6;

    private final int year;
    private final int month;
    private final int firstColumn;
    private final int daysInMonth;
    private final String[] lunarTexts;
    private int selYear, selMonth, selDay;

    public MonthView(Context context, TypedArray styleAttrs, int year, int month) {
        super(context, styleAttrs);
        this.year = year;
        this.month = month;
        Calendar cal = Calendar.getInstance();
        // Clearing drops the current time, so the calendar holds exactly the 1st of the month.
        cal.clear();
        cal.set(year, month, 1);
        // DAY_OF_WEEK runs from Sunday = 1, so a month starting on a Wednesday (4) begins in
        // column 3.
        firstColumn = cal.get(Calendar.DAY_OF_WEEK) - 1;
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Indexed by day number, so slot 0 stays empty.
        lunarTexts = new String[daysInMonth + 1];
        for (int day = 1; day <= daysInMonth; day++) {
            lunarTexts[day] = new LunarDate(year, month + 1, day).getLunarText();
        }
    }

    @Override
    void onTap(float x, float y) {
        int column = (int) (x * 7 / getWidth());
        int row = (int) (y * ROWS / getHeight());
        // On a 700 by 600 view with firstColumn 3, a tap at (250, 150) is column 2, row 1 and day
        // 7 + 2 - 3 + 1 = 7; taps on the blank cells before the 1st or after the last day give a
        // day out of range and are ignored.
        int day = row * 7 + column - firstColumn + 1;
        if (column < 7 && day >= 1 && day <= daysInMonth) {
            pickDay(year, month, day);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / (float) ROWS;
        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month;
        for (int day = 1; day <= daysInMonth; day++) {
            int cell = day - 1 + firstColumn;
            // Six rows always fit: the last cell is at most 30 + 6 = 36, below 42.
            drawDay(canvas, (cell % 7) * cellWidth, (cell / 7) * cellHeight, cellWidth, cellHeight, day,
                    lunarTexts[day], selYear == year && selMonth == month && selDay == day,
                    thisMonth && today.get(Calendar.DAY_OF_MONTH) == day, cell % 7);
        }
    }

    public void setOnDateClickListener(DayPickListener listener) {
        this.dayPickListener = listener;
    }

    @Override
    public void setSelectedDate(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
        invalidate();
    }

    @Override
    public LocalDate getStartDate() {
        return new LocalDate(year, month + 1, 1);
    }
}
