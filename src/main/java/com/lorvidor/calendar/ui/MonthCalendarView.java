package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.util.DateUtil;
import com.lorvidor.calendar.util.DayPickListener;
import com.lorvidor.calendar.util.MonthAdapter;
import com.lorvidor.calendar.util.ScheduleEventListener;
import com.pomelo.weather.R;

import java.util.Calendar;

/**
 * Pager of months from January of MainActivity.minYear to December of maxYear, opened on the
 * current month. Taps on a day go to the listener as onDayClick, a swipe to another month as
 * onDayScroll with the first day of the month shown.
 */
public class MonthCalendarView extends ViewPager implements DayPickListener {

    private final MonthAdapter monthAdapter;
    private ScheduleEventListener onCalendarClickListener;
    private int selYear, selMonth, selDay;

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.ScheduleCalendar);
        Calendar today = Calendar.getInstance();
        selYear = today.get(Calendar.YEAR);
        selMonth = today.get(Calendar.MONTH);
        selDay = today.get(Calendar.DAY_OF_MONTH);
        monthAdapter = new MonthAdapter(context, styleAttrs, this);
        setAdapter(monthAdapter);
        setCurrentItem(monthAdapter.getTodayPosition(), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MonthView view = monthAdapter.getMonthViews().get(position);
                if (view != null && onCalendarClickListener != null) {
                    onCalendarClickListener.onDayScroll(view.getYear(), view.getMonth(), 1);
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

    /** Turns to the month of the date (month zero-based) and marks the day on every page. */
    public void selectDate(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
        for (int i = 0; i < monthAdapter.getMonthViews().size(); i++) {
            monthAdapter.getMonthViews().valueAt(i).setSelectedDate(year, month, day);
        }
        setCurrentItem(DateUtil.monthsBetween(MainActivity.minYear, 1, year, month + 1), false);
    }

    public MonthView getCurrentMonthView() {
        return monthAdapter.getMonthViews().get(getCurrentItem());
    }

    // Pages the adapter builds later learn the selection here.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof MonthView) {
            ((MonthView) child).setSelectedDate(selYear, selMonth, selDay);
        }
    }
}
