/*
 * Week pager built on WeekAdapter in the same way as MonthCalendarView: the adapter gets the
 * ScheduleCalendar attributes and this view as day listener, and the pager opens on the adapter's
 * today position.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.util.DateUtil;
import com.lorvidor.calendar.util.WeekAdapter;
import com.pomelo.weather.R;

/**
 * Pager of weeks (Sunday first) from the week of 1 January of MainActivity.minYear to the week of
 * 31 December of maxYear, opened on the current week. Taps go to the listener as onDayClick, a
 * swipe as onDayScroll with the Sunday of the week shown.
 */
public class WeekCalendarView extends DayPagerView {

    private final WeekAdapter weekAdapter;

    public WeekCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        weekAdapter = new WeekAdapter(context, context.obtainStyledAttributes(attrs, R.styleable.ScheduleCalendar), this);
        showPages(weekAdapter, weekAdapter.getTodayPosition());
    }

    @Override
    SparseArray<WeekView> getPages() {
        return weekAdapter.getWeekViews();
    }

    @Override
    int positionOf(int year, int month, int day) {
        // Position counts weeks from 1 January of minYear; the month goes in one-based to match.
        return DateUtil.weeksBetween(MainActivity.minYear, 1, 1, year, month + 1, day);
    }
}
