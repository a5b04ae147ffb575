/*
 * Shared base of the month and week pagers, and also the DayPickListener of their pages. showPages
 * installs the adapter, jumps to today's page and then adds a page listener that reports the first
 * day of each newly selected page as onDayScroll. selectDate stores the selection, marks it on the
 * pages built so far and turns the pager. onViewAdded marks it on pages added later, so every page
 * shows the same selected day.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvidor.calendar.util.DayPickListener;
import com.lorvidor.calendar.util.ScheduleEventListener;

import org.joda.time.LocalDate;

import java.util.Calendar;

/**
 * What the month and the week pager share: taps on a day go to the listener as onDayClick, a swipe
 * to another page as onDayScroll with the first day of the page shown, and the selected day is
 * marked on every page, also on pages built later.
 */
abstract class DayPagerView extends ViewPager implements DayPickListener {

    private ScheduleEventListener onCalendarClickListener;
    /**
     * The selected date with a zero-based month; it starts as today and is what onViewAdded hands
     * to new pages.
     */
    private int selYear, selMonth, selDay;

    DayPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        selYear = today.get(Calendar.YEAR);
        selMonth = today.get(Calendar.MONTH);
        selDay = today.get(Calendar.DAY_OF_MONTH);
    }

    /** The pages built so far, by position. */
    abstract SparseArray<? extends DayCellView> getPages();

    /** The position of the page holding the date (month zero-based). */
    abstract int positionOf(int year, int month, int day);

    /** Shows the adapter opened on today's page. */
    void showPages(PagerAdapter adapter, int todayPosition) {
        setAdapter(adapter);
        // The jump happens before the page listener is added, so opening on today's page reports
        // no onDayScroll.
        setCurrentItem(todayPosition, false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page may not be built yet, and then nothing is reported; LocalDate months are
                // one-based, so a March page reports month 2.
                DayCellView view = getPages().get(position);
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

    /** Turns to the page of the date (month zero-based) and marks the day on every page. */
    public void selectDate(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
        SparseArray<? extends DayCellView> pages = getPages();
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setSelectedDate(year, month, day);
        }
        // When the date lies on another page, this change of page reaches onPageSelected, so the
        // listener also hears onDayScroll.
        setCurrentItem(positionOf(year, month, day), false);
    }

    // Pages the adapter builds later learn the selection here.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof DayCellView) {
            ((DayCellView) child).setSelectedDate(selYear, selMonth, selDay);
        }
    }
}
