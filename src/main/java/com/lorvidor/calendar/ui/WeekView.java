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

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * One week page of WeekCalendarView: the seven days from the given Sunday with their lunar text,
 * today coloured and the selected day circled. A tap reports the day (month zero-based) to the
 * DayPickListener.
 */
public class WeekView extends View {

    private final LocalDate[] days = new LocalDate[7];
    private final String[] lunarTexts = new String[7];
    private LocalDate selected;
    private DayPickListener onWeekClickListener;

    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dayColor, weekendColor, todayColor, lunarColor, selectTextColor;
    private final GestureDetector gestureDetector;

    public WeekView(Context context, TypedArray styleAttrs, DateTime startDate) {
        super(context);
        LocalDate start = startDate.toLocalDate();
        for (int i = 0; i < 7; i++) {
            days[i] = start.plusDays(i);
            lunarTexts[i] = MonthView.lunarText(days[i].getYear(), days[i].getMonthOfYear(), days[i].getDayOfMonth());
        }
        float density = context.getResources().getDisplayMetrics().scaledDensity;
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
        selected = LocalDate.now();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int column = (int) (e.getX() * 7 / getWidth());
                if (column >= 0 && column < 7) {
                    LocalDate day = days[column];
                    setSelectedDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
                    if (onWeekClickListener != null) {
                        onWeekClickListener.onDayPicked(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            boolean isSelected = days[i].equals(selected);
            int color = isSelected ? selectTextColor : days[i].equals(today) ? todayColor
                    : (i == 0 || i == 6) ? weekendColor : dayColor;
            MonthView.drawDay(canvas, i * cellWidth, 0, cellWidth, getHeight(), days[i].getDayOfMonth(),
                    lunarTexts[i], isSelected, color, isSelected ? selectTextColor : lunarColor,
                    dayPaint, lunarPaint, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnWeekClickListener(DayPickListener listener) {
        this.onWeekClickListener = listener;
    }

    /** Marks the selected day (month zero-based); it shows only when it falls in this week. */
    public void setSelectedDate(int year, int month, int day) {
        selected = new LocalDate(year, month + 1, day);
        invalidate();
    }

    /** The first day (Sunday) of this week. */
    public LocalDate getStartDate() {
        return days[0];
    }
}
