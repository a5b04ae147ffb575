/*
 * Base view for a calendar page that draws day cells and turns taps into picked days. The
 * constructor reads the ScheduleCalendar colours and sets up the paints and a GestureDetector.
 * onTouchEvent feeds every event to that detector, and a single tap calls the subclass's onTap
 * with the touch point. The subclass maps the point to a date and calls pickDay, which marks the
 * day through setSelectedDate and then tells dayPickListener. Each subclass's onDraw calls drawDay
 * once per cell.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lorvidor.calendar.util.DayPickListener;
import com.pomelo.weather.R;

import org.joda.time.LocalDate;

/**
 * What a page of days (MonthView, WeekView) shares: the ScheduleCalendar colours, drawing one day
 * cell (today coloured, weekends red, the selected day circled) and a tap, which the page turns into
 * a day that is selected and reported (month zero-based) to the DayPickListener.
 */
abstract class DayCellView extends View {

    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dayColor, weekendColor, todayColor, lunarColor, selectTextColor;
    private final GestureDetector gestureDetector;
    /**
     * Set by the subclasses' listener setters; pickDay skips the report while it is null.
     */
    DayPickListener dayPickListener;

    DayCellView(Context context, TypedArray styleAttrs) {
        super(context);
        // scaledDensity follows the user's font size setting, so with a value of 2 the day number
        // is 32 pixels and the lunar text 20.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        // Each colour falls back to the given default when the style leaves the attribute unset.
        dayColor = styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_dayTextColor, Color.BLACK);
        weekendColor = styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_weekendTextColor, 0xFFE05050);
        todayColor = styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_todayColor, 0xFFFF8A00);
        lunarColor = styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_lunarTextColor, Color.GRAY);
        selectTextColor = styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_selectTextColor, Color.WHITE);
        circlePaint.setColor(styleAttrs.getColor(R.styleable.ScheduleCalendar_sc_selectBgColor, 0xFF3F8FE0));
        dayPaint.setTextSize(16 * density);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        lunarPaint.setTextSize(10 * density);
        lunarPaint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector, and so this view, receive the
                // rest of the gesture; returning false here would lose every tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /** A tap at (x, y): the page calls pickDay if a day of it is there. */
    abstract void onTap(float x, float y);

    /** Marks the selected day (month zero-based); it shows only when it falls on this page. */
    public abstract void setSelectedDate(int year, int month, int day);

    /** The first day of this page. */
    public abstract LocalDate getStartDate();

    /** Selects the day (month zero-based) and reports it to the listener. */
    void pickDay(int year, int month, int day) {
        // Marking first lets the page redraw with the new circle before the listener reacts.
        setSelectedDate(year, month, day);
        if (dayPickListener != null) {
            dayPickListener.onDayPicked(year, month, day);
        }
    }

    /** Draws one day cell centred in the given box; column 0 and 6 (Sunday, Saturday) are weekend. */
    void drawDay(Canvas canvas, float left, float top, float width, float height, int day, String lunar,
                 boolean selected, boolean isToday, int column) {
        float cx = left + width / 2;
        float cy = top + height / 2;
        if (selected) {
            // The radius leaves a 2-pixel margin inside the smaller side: a 100 by 80 cell gets a
            // circle of radius 38.
            canvas.drawCircle(cx, cy, Math.min(width, height) / 2 - 2, circlePaint);
        }
        // Selection wins over today, and today over weekend, so a selected Sunday that is also
        // today is drawn in the selected text colour.
        dayPaint.setColor(selected ? selectTextColor : isToday ? todayColor
                : (column == 0 || column == 6) ? weekendColor : dayColor);
        lunarPaint.setColor(selected ? selectTextColor : lunarColor);
        canvas.drawText(String.valueOf(day), cx, cy, dayPaint);
        // The number's baseline is the cell centre, so it sits above the middle; the lunar text's
        // baseline is one lunar text size plus 2 pixels lower.
        canvas.drawText(lunar, cx, cy + lunarPaint.getTextSize() + 2, lunarPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
