/*
 * Vertical container that links the two calendars with the rest of the calendar tab and folds the
 * month view into the week view on a drag. dispatchTouchEvent feeds every touch to a
 * GestureDetector whose ScheduleGestureListener calls onVerticalScroll, while the touch still goes
 * on to the children. Both calendars report to this layout, which selects a tapped day on both
 * before telling its ScheduleDateListener, so they never disagree. The children are looked up in
 * onFinishInflate, so the getters return null until inflation ends.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvidor.calendar.util.ScheduleDateListener;
import com.lorvidor.calendar.util.ScheduleEventListener;
import com.lorvidor.calendar.util.ScheduleGestureListener;
import com.pomelo.weather.R;

/**
 * The calendar tab's body (children from the layout): a month calendar that folds into a week
 * calendar when the user drags up and unfolds when the user drags down on the calendar, above the
 * news area (category tabs and pages, or the offline view). Both calendars share one selected day;
 * a tap on a day reaches the listener's onDateSelected, a swipe to another page its onDateChanged.
 * Months are zero-based.
 */
public class ScheduleLayout extends LinearLayout implements ScheduleEventListener {

    private MonthCalendarView monthCalendar;
    private WeekCalendarView weekCalendar;
    private View calendarFrame;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout loadAgainLayout;
    private LinearLayout contentLayout;
    private TextView loadAgainButton;
    private ScheduleDateListener onCalendarClickListener;

    private final GestureDetector gestureDetector;
    /**
     * Drag distance that switches the views: 40 dp, for example 120 pixels at density 3.
     */
    private final float foldDistance;
    /**
     * Sum of distanceY since the last down event or the last switch; positive means upward.
     */
    private float scrolled;
    /**
     * Whether the current gesture began above the bottom of the calendar frame; only such gestures
     * may unfold the month.
     */
    private boolean downInCalendar;

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gestureDetector = new GestureDetector(context, new ScheduleGestureListener(this));
        foldDistance = 40 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        monthCalendar = findViewById(R.id.mcvCalendar);
        weekCalendar = findViewById(R.id.wcvCalendar);
        calendarFrame = findViewById(R.id.rlCalendar);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        loadAgainLayout = findViewById(R.id.ll_load_again);
        contentLayout = findViewById(R.id.ll_content);
        loadAgainButton = findViewById(R.id.btn_load_again);
        monthCalendar.setOnCalendarClickListener(this);
        // Both calendars report to this layout rather than to the outside listener directly.
        weekCalendar.setOnCalendarClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scrolled = 0;
            // The event's y and getBottom are both in this layout's coordinates.
            downInCalendar = ev.getY() < calendarFrame.getBottom();
        }
        // The detector's result is ignored, so watching for drags never takes touches from the
        // calendars or the news pages.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by ScheduleGestureListener; distanceY is positive while the finger moves up. A drag up
     * of foldDistance shows the week of the selected day instead of the month, a drag down that began
     * on the calendar shows the month again.
     */
    public void onVerticalScroll(float distanceY) {
        scrolled += distanceY;
        boolean monthShown = monthCalendar.getVisibility() == VISIBLE;
        if (monthShown && scrolled > foldDistance) {
            monthCalendar.setVisibility(GONE);
            weekCalendar.setVisibility(VISIBLE);
            // Resetting means a further drag in the same gesture needs a full foldDistance again;
            // with 80 pixels, upward steps of 30 fold after the third.
            scrolled = 0;
        } else if (!monthShown && downInCalendar && scrolled < -foldDistance) {
            weekCalendar.setVisibility(GONE);
            monthCalendar.setVisibility(VISIBLE);
            scrolled = 0;
        }
    }

    public void setOnCalendarClickListener(ScheduleDateListener listener) {
        this.onCalendarClickListener = listener;
    }

    /** Selects the date on both calendars, turning them to it, and reports it as selected. */
    public void setSelectedDate(int year, int month, int day) {
        onDaySelected(year, month, day);
    }

    @Override
    public void onDaySelected(int year, int month, int day) {
        // Turning both pagers can make them report onDayScroll, so the listener may hear
        // onDateChanged before onDateSelected.
        monthCalendar.selectDate(year, month, day);
        weekCalendar.selectDate(year, month, day);
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onDateSelected(year, month, day);
        }
    }

    @Override
    public void onDayClick(int year, int month, int day) {
        // A tap on either calendar takes the same path as setSelectedDate, so the other calendar
        // follows.
        onDaySelected(year, month, day);
    }

    @Override
    public void onDayScroll(int year, int month, int day) {
        // Only reported: swiping to another page does not change the selected day.
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onDateChanged(year, month, day);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public LinearLayout getLoadAgainLayout() {
        return loadAgainLayout;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public TextView getLoadAgainButton() {
        return loadAgainButton;
    }
}
