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
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.pomelo.weather.R;

import java.util.Calendar;
import java.util.List;

/**
 * One month page of MonthCalendarView: six rows of seven days (Sunday first), each day with its lunar
 * text; today's number is coloured and the selected day is circled. A tap on a day reports it
 * (month zero-based) to the DayPickListener.
 */
public class MonthView extends View {

    static final int ROWS = 6;

    private final int year;
    private final int month;
    private final int firstColumn;
    private final int daysInMonth;
    private final String[] lunarTexts;
    private int selYear, selMonth, selDay;
    private DayPickListener onDateClickListener;

    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dayColor, weekendColor, todayColor, lunarColor, selectTextColor;
    private final GestureDetector gestureDetector;

    public MonthView(Context context, TypedArray styleAttrs, int year, int month) {
        super(context);
        this.year = year;
        this.month = month;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        firstColumn = cal.get(Calendar.DAY_OF_WEEK) - 1;
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        lunarTexts = new String[daysInMonth + 1];
        for (int day = 1; day <= daysInMonth; day++) {
            lunarTexts[day] = lunarText(year, month + 1, day);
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
        Calendar today = Calendar.getInstance();
        setSelectedDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int column = (int) (e.getX() * 7 / getWidth());
                int row = (int) (e.getY() * ROWS / getHeight());
                int day = row * 7 + column - firstColumn + 1;
                if (column < 7 && day >= 1 && day <= daysInMonth) {
                    setSelectedDate(MonthView.this.year, MonthView.this.month, day);
                    if (onDateClickListener != null) {
                        onDateClickListener.onDayPicked(MonthView.this.year, MonthView.this.month, day);
                    }
                }
                return true;
            }
        });
    }

    /** The text under a day: lunar festival, solar term, solar festival, else the lunar day (month name on 初一). */
    static String lunarText(int year, int month1, int day) {
        Solar solar = Solar.fromYmd(year, month1, day);
        Lunar lunar = solar.getLunar();
        List<String> festivals = lunar.getFestivals();
        if (!festivals.isEmpty()) {
            return festivals.get(0);
        }
        if (lunar.getJieQi().length() > 0) {
            return lunar.getJieQi();
        }
        festivals = solar.getFestivals();
        if (!festivals.isEmpty() && festivals.get(0).length() <= 4) {
            return festivals.get(0);
        }
        return lunar.getDay() == 1 ? lunar.getMonthInChinese() + "月" : lunar.getDayInChinese();
    }

    /** Draws one day cell centred in the given box. */
    static void drawDay(Canvas canvas, float left, float top, float width, float height, int day,
                        String lunar, boolean selected, int textColor, int lunarTextColor,
                        Paint dayPaint, Paint lunarPaint, Paint circlePaint) {
        float cx = left + width / 2;
        float cy = top + height / 2;
        if (selected) {
            canvas.drawCircle(cx, cy, Math.min(width, height) / 2 - 2, circlePaint);
        }
        dayPaint.setColor(textColor);
        lunarPaint.setColor(lunarTextColor);
        canvas.drawText(String.valueOf(day), cx, cy, dayPaint);
        canvas.drawText(lunar, cx, cy + lunarPaint.getTextSize() + 2, lunarPaint);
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
            int column = cell % 7;
            boolean selected = selYear == year && selMonth == month && selDay == day;
            boolean isToday = thisMonth && today.get(Calendar.DAY_OF_MONTH) == day;
            int color = selected ? selectTextColor : isToday ? todayColor
                    : (column == 0 || column == 6) ? weekendColor : dayColor;
            drawDay(canvas, column * cellWidth, (cell / 7) * cellHeight, cellWidth, cellHeight, day,
                    lunarTexts[day], selected, color, selected ? selectTextColor : lunarColor,
                    dayPaint, lunarPaint, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnDateClickListener(DayPickListener listener) {
        this.onDateClickListener = listener;
    }

    /** Marks the selected day (month zero-based); it shows only when it falls in this month. */
    public void setSelectedDate(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
        invalidate();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getSelectDay() {
        return selYear == year && selMonth == month ? selDay : 0;
    }
}
