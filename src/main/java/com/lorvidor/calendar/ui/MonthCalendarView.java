/*
 * Month pager built on MonthAdapter: its constructor gives the adapter the ScheduleCalendar
 * attributes and itself as day listener, then opens on the adapter's today position. The base
 * class uses getPages and positionOf to keep the selection and turn pages.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.util.DateUtil;
import com.lorvidor.calendar.util.MonthAdapter;
import com.pomelo.weather.R;

/**
 * Pager of months from January of MainActivity.minYear to December of maxYear, opened on the
 * current month. Taps on a day go to the listener as onDayClick, a swipe to another month as
 * onDayScroll with the first day of the month shown.
 */
public class MonthCalendarView extends DayPagerView {

    private final MonthAdapter monthAdapter;

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        monthAdapter = new MonthAdapter(context, context.obtainStyledAttributes(attrs, R.styleable.ScheduleCalendar), this);
        showPages(monthAdapter, monthAdapter.getTodayPosition());
    }

    @Override
    SparseArray<MonthView> getPages() {
        return monthAdapter.getMonthViews();
    }

    @Override
    int positionOf(int year, int month, int day) {
        // The month goes in one-based, to match the 1 passed for January of minYear.
        return DateUtil.monthsBetween(MainActivity.minYear, 1, year, month + 1);
    }
}
