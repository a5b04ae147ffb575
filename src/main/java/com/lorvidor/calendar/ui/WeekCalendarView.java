package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.util.DateUtil;
import com.lorvidor.calendar.util.DayPickListener;
import com.lorvidor.calendar.util.ScheduleEventListener;
import com.lorvidor.calendar.util.WeekAdapter;
import com.pomelo.weather.R;

import org.joda.time.LocalDate;

/**
 * Pager of weeks (Sunday first) from the week of 1 January of MainActivity.minYear to the week of
 * 31 December of maxYear, opened on the current week. Taps go to the listener as onDayClick, a
 * swipe as onDayScroll with the Sunday of the week shown.
 */
public class WeekCalendarView extends ViewPager implements DayPickListener {

    private final WeekAdapter weekAdapter;
    private ScheduleEventListener onCalendarClickListener;
    private LocalDate selected = LocalDate.now();

    public WeekCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.ScheduleCalendar);
        weekAdapter = new WeekAdapter(context, styleAttrs, this);
        setAdapter(weekAdapter);
        setCurrentItem(weekAdapter.getTodayPosition(), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                WeekView view = weekAdapter.getWeekViews().get(position);
                if (view != null && onCalendarClickListener != null) {
                    LocalDate start = view.getStartDate();
                    onCalendarClickListener.onDayScroll(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
                }
            }
        });
    }

    @Override
    public void onDayPicked(int year, int month, int day) {
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onDayClick(year, month, day);
        }
    }

    public void setOnCalendarClickListener(ScheduleEventListener listener) {
        this.onCalendarClickListener = listener;
    }

    /** Turns to the week of the date (month zero-based) and marks the day on every page. */
    public void selectDate(int year, int month, int day) {
        selected = new LocalDate(year, month + 1, day);
        for (int i = 0; i < weekAdapter.getWeekViews().size(); i++) {
            weekAdapter.getWeekViews().valueAt(i).setSelectedDate(year, month, day);
        }
        setCurrentItem(DateUtil.weeksBetween(MainActivity.minYear, 1, 1, year, month + 1, day), false);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof WeekView) {
            ((WeekView) child).setSelectedDate(selected.getYear(), selected.getMonthOfYear() - 1, selected.getDayOfMonth());
        }
    }
}
