/*
 * Lays out fifteen day columns side by side (yesterday, today, then thirteen forecast days) and
 * draws a two-series chart of daily highs and lows over them. setData must run first. It stores
 * the weather record, finds the overall highest high and lowest low, and inflates and fills the
 * columns. onDraw then walks the children in order, reading each column's own and next-day
 * temperatures from the same record. It maps them between those extremes onto the vertical band of
 * the column's middleView and draws labels, dots and a segment to the next column. The position
 * fields are scratch values that every iteration overwrites.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.util.WeatherUtil;
import com.pomelo.weather.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecentWeatherTrendView extends LinearLayout {
    /**
     * Size in sp, converted to pixels once in the constructor, so changing this field afterwards
     * does not affect textPaint.
     */
    private float textSize = 14;
    private Paint textPaint;
    private Paint outerDotPaint;
    private Paint innerDotPaint;
    private Paint lowDotPaint;

    private float outerDotRadius;
    private float innerDotRadius;
    private float labelOffset;

    private Paint highLinePaint;
    private Paint lowLinePaint;

    /**
     * Set by setData and read without null checks by bindItem, the extreme scans and onDraw, so it
     * must be set before the first draw.
     */
    private WeatherInfo weather;
    /**
     * Extremes over yesterday, today and the whole forecast list; their difference is the divisor
     * that maps any temperature to a height in onDraw.
     */
    private int maxTemperature;
    private int minTemperature;

    /**
     * Temperatures of the column being drawn, written in onDraw just before drawHighLabel and
     * drawLowLabel read them to build the label text.
     */
    private int currentHigh;
    private int currentLow;

    /**
     * Scratch coordinates for the column being drawn, recomputed on each onDraw iteration from
     * curX and the temperature mapping.
     */
    private float highLabelX;
    private float highLineY;

    private float lowLabelX;
    private float lowLabelY;

    private float highDotX;
    private float highDotY;
    private float highLineEndY;
    private float lowLineEndY;

    private float lowDotX;
    private float lowDotY;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: with a scaledDensity of 3, 14sp
     * gives 42.5, truncated to 42. scaledDensity includes the user's font scale, so label size
     * follows that setting.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5F);
    }

    /**
     * Same rounding with plain density, so dot sizes ignore font scaling: at density 2.75, 7dp
     * gives 19.25 + 0.5, truncated to 19.
     */
    public static int dp2px(Context context, float dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    public RecentWeatherTrendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentWeatherTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A LinearLayout skips onDraw unless this flag is cleared, so without it the chart would
        // never be painted.
        setWillNotDraw(false);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.black));
        textPaint.setTextSize(sp2px(getContext(), textSize));

        outerDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerDotPaint.setStyle(Paint.Style.FILL);
        outerDotPaint.setColor(ContextCompat.getColor(getContext(), R.color.t6));

        innerDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerDotPaint.setStyle(Paint.Style.FILL);
        innerDotPaint.setColor(ContextCompat.getColor(getContext(), R.color.t3));

        lowDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowDotPaint.setStyle(Paint.Style.FILL);
        lowDotPaint.setColor(ContextCompat.getColor(getContext(), R.color.t9));

        // The inner radius is smaller than the outer one, so the inner dot drawn on top leaves a
        // ring of the outer color.
        outerDotRadius = dp2px(getContext(), 7f);
        innerDotRadius = dp2px(getContext(), 4f);
        labelOffset = dp2px(getContext(), 6f);

        highLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highLinePaint.setStrokeWidth(2);
        highLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.t3));
        lowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowLinePaint.setStrokeWidth(2);
        lowLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.t9));
    }

    /**
     * The extremes are computed before the columns are built, and onDraw needs both. The record
     * needs a yesterday entry and at least thirteen forecast entries, because column 14 reads
     * forecast index 12.
     */
    public void setData(WeatherInfo weatherInfo) {
        weather = weatherInfo;
        computeMaxTemperature();
        computeMinTemperature();

        for (int i = 0; i < 15; i++) {
            // Columns fill this view's height and size their own width; onDraw sums these measured
            // widths to find each column's center.
            LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout item = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.item_recent_weather_trend, null);
            bindItem(item, i);
            addView(item, i, params);
        }
    }

    /**
     * Maps a position to its data: 0 is yesterday, 1 is the record itself as today, and from 2 on
     * it is forecast index position - 2, so column 2 is entry 0 and column 14 is entry 12. Dates
     * come from the current clock, not from the record.
     */
    private void bindItem(View view, int position) {
        LinearLayout item = view.findViewById(R.id.item);
        TextView dayDes = view.findViewById(R.id.dayDes);
        TextView date = view.findViewById(R.id.date);

        ImageView weatherTypePic = view.findViewById(R.id.weatherTypePic);
        TextView weatherTypeText = view.findViewById(R.id.weatherTypeText);
        TextView windPower = view.findViewById(R.id.windPower);
        TextView airQuality = view.findViewById(R.id.airQuality);

        Date currentDate = new Date();

        if (position == 0) {
            dayDes.setText("昨天");
            date.setText(formatDate(new Date(currentDate.getTime() - 24 * 60 * 60 * 1000L)));
            WeatherInfo info = weather.getYesterday();
            weatherTypePic.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(info.getWeatherType()));
            weatherTypeText.setText(info.getWeatherType());
            windPower.setText(info.getWindPower());
            airQuality.setText(WeatherUtil.getAirQualityLevelSimple(info));
            airQuality.setBackgroundResource(WeatherUtil.getAirQualityIconRes(info));
        } else if (position == 1) {
            // Only today's column gets the highlighted background and the black label color.
            item.setBackgroundResource(R.drawable.bg_item_recent_weather_trend);
            dayDes.setText("今天");
            dayDes.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            date.setText(formatDate(currentDate));
            weatherTypePic.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(weather.getWeatherType()));
            weatherTypeText.setText(weather.getWeatherType());
            windPower.setText(weather.getWindPower());
            airQuality.setText(WeatherUtil.getAirQualityLevelSimple(weather));
            airQuality.setBackgroundResource(WeatherUtil.getAirQualityIconRes(weather));
        }  else if (position == 2) {
            WeatherInfo info = weather.getForecastList().get(0);
            dayDes.setText("明天");
            date.setText(formatDate(new Date(currentDate.getTime() + 24 * 60 * 60 * 1000L)));
            weatherTypePic.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(info.getWeatherType()));
            weatherTypeText.setText(info.getWeatherType());
            windPower.setText(info.getWindPower());
            airQuality.setText(WeatherUtil.getAirQualityLevelSimple(info));
            airQuality.setBackgroundResource(WeatherUtil.getAirQualityIconRes(info));
        } else {
            WeatherInfo info = weather.getForecastList().get(position - 2);
            String week = info.getWeek();
            // The label is a fixed prefix plus the last character of getWeek(); an empty week
            // string makes substring throw.
            dayDes.setText("周" + week.substring(week.length() - 1));
            // Counts days from now as position - 1, so position 3 is two days ahead, one step
            // after tomorrow at position 2.
            date.setText(formatDate(new Date(currentDate.getTime() + (position - 1) * 24 * 60 * 60 * 1000L)));
            weatherTypePic.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(info.getWeatherType()));
            weatherTypeText.setText(info.getWeatherType());
            windPower.setText(info.getWindPower());
            airQuality.setText(WeatherUtil.getAirQualityLevelSimple(info));
            airQuality.setBackgroundResource(WeatherUtil.getAirQualityIconRes(info));
        }
    }

    private String formatDate(Date date) {
        // Month and day with no year and no zero padding, so March 5 gives 3月5日.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.SIMPLIFIED_CHINESE);
        return sdf.format(date);
    }

    /**
     * Takes the largest of today, yesterday and every forecast entry, including any past the
     * thirteen that get columns, so an undrawn day can set the chart's top.
     */
    private void computeMaxTemperature() {
        maxTemperature = parseTemperature(weather.getHighTemp(), true);
        int yesterdayHigh = parseTemperature(weather.getYesterday().getHighTemp(), true);
        maxTemperature = Math.max(maxTemperature, yesterdayHigh);

        ArrayList<WeatherInfo> list = weather.getForecastList();
        for (WeatherInfo info : list) {
            int dayHigh = parseTemperature(info.getHighTemp(), true);
            maxTemperature = Math.max(maxTemperature, dayHigh);
        }
    }

    /**
     * Mirror of computeMaxTemperature for lows, so an undrawn forecast day can also set the
     * chart's bottom.
     */
    private void computeMinTemperature() {
        minTemperature = parseTemperature(weather.getLowTemp(), false);
        int yesterdayLow = parseTemperature(weather.getYesterday().getLowTemp(), false);
        minTemperature = Math.min(minTemperature, yesterdayLow);

        ArrayList<WeatherInfo> list = weather.getForecastList();
        for (WeatherInfo info : list) {
            int dayLow = parseTemperature(info.getLowTemp(), false);
            minTemperature = Math.min(minTemperature, dayLow);
        }
    }

    /**
     * Strips the high or low prefix and the trailing ".0℃", so "高温 25.0℃" with isHigh true becomes
     * "25" and parses to 25. Any other shape, such as a nonzero decimal or a different prefix,
     * makes parseInt throw NumberFormatException.
     */
    private int parseTemperature(String string, boolean isHigh) {
        return Integer.parseInt(string.replace(isHigh ? "高温 " : "低温 ", "").replace(".0℃", ""));
    }

    /**
     * Tight-bounds height of a sample temperature string, used as the margin that keeps labels
     * inside middleView's band.
     */
    private int getFontHeight() {
        Rect bounds = new Rect();
        textPaint.getTextBounds("21℃", 0, 3, bounds);
        return bounds.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int top = 0, bottom = 0, tempDiff = 0;
        LinearLayout item = null;
        View middleView = null;
        int fontHeight = 0;

        float curX = 0f;

        int highTemp;
        int lowTemp;
        // Column i pairs its own temperatures with those of column i + 1 so a segment can run to
        // the next column. The data source for each index matches bindItem.
        for (int i = 0; i < getChildCount(); i++) {
            item = (LinearLayout) getChildAt(i);
            middleView = item.findViewById(R.id.middleView);

            if (i == 0) {
                currentHigh = parseTemperature(weather.getYesterday().getHighTemp(), true);
                currentLow = parseTemperature(weather.getYesterday().getLowTemp(), false);
                highTemp = parseTemperature(weather.getHighTemp(), true);
                lowTemp = parseTemperature(weather.getLowTemp(), false);
            } else if (i == 1) {
                currentHigh = parseTemperature(weather.getHighTemp(), true);
                currentLow = parseTemperature(weather.getLowTemp(), false);
                highTemp = parseTemperature(weather.getForecastList().get(0).getHighTemp(), true);
                lowTemp = parseTemperature(weather.getForecastList().get(0).getLowTemp(), false);
            } else {
                currentHigh = parseTemperature(weather.getForecastList().get(i - 2).getHighTemp(), true);
                currentLow = parseTemperature(weather.getForecastList().get(i - 2).getLowTemp(), false);
                if (i != 14) {
                    highTemp = parseTemperature(weather.getForecastList().get(i - 1).getHighTemp(), true);
                    lowTemp = parseTemperature(weather.getForecastList().get(i - 1).getLowTemp(), false);
                } else {
                    // The last column has no next day, and these zeros are never drawn because the
                    // line block is skipped for it.
                    highTemp = 0;
                    lowTemp = 0;
                }
            }

            fontHeight = getFontHeight();
            // Shrinks middleView's span at each end by one font height plus a twentieth of its
            // height. Example: with middleView spanning 100 to 500 and a font height of 30, top is
            // 100 + 30 + 20 = 150 and bottom is 500 - 30 - 20 = 450.
            top = middleView.getTop() + fontHeight + middleView.getMeasuredHeight() / 20;
            bottom = middleView.getBottom() - fontHeight - middleView.getMeasuredHeight() / 20;
            tempDiff = maxTemperature - minTemperature;

            if (i == 0) {
                // curX is the running center of column i: half the first width, then half the
                // previous width plus half the current one. With widths of 60 the centers are 30,
                // 90 and 150.
                curX = getChildAt(i).getMeasuredWidth() / 2f;
            } else {
                curX += getChildAt(i - 1).getMeasuredWidth() / 2f + getChildAt(i).getMeasuredWidth() / 2f;
            }

            // high is the fraction below the maximum and low the fraction above the minimum. With
            // max 30, min 10, top 150 and bottom 450, a high of 25 gives 5/20 = 0.25 and Y 225,
            // and a low of 15 gives 0.25 and Y 375.
            float high = maxTemperature - currentHigh;
            float low = currentLow - minTemperature;
            high /= tempDiff;
            low /= tempDiff;
            highLabelX = curX;
            highLineY = top + high * (bottom - top);
            lowLabelX = curX;
            lowLabelY = bottom - low * (bottom - top);

            highDotX = curX;
            // Each dot sits below its label: the label baseline is at the mapped Y, and the dot
            // center is lowered by labelOffset plus the outer radius.
            highDotY = highLineY + labelOffset + outerDotRadius;
            lowDotX = curX;
            lowDotY = lowLabelY + labelOffset + outerDotRadius;

            // Labels are drawn first, then each outer dot with its inner dot over it. The segment
            // drawn afterwards covers this column's dots but lies under the next column's, which
            // are painted in the next iteration.
            drawHighLabel(canvas, highLabelX, highLineY);
            drawLowLabel(canvas, lowLabelX, lowLabelY);

            drawOuterDot(canvas, highDotX, highDotY);
            drawInnerDot(canvas, highDotX, highDotY);

            drawOuterDot(canvas, lowDotX, lowDotY);
            drawLowDot(canvas, lowDotX, lowDotY);

            // The last item has no following day to connect to
            if (i != 14) {
                // The end point uses the same mapping, dot offset and center as the next column, so
                // the line meets that dot's center whatever the two columns' widths.
                float nextX = curX + item.getMeasuredWidth() / 2f + getChildAt(i + 1).getMeasuredWidth() / 2f;
                // The float cast keeps the division fractional; with ints only, the ratio would
                // truncate to 0 or 1.
                highLineEndY = top + (maxTemperature - (float) highTemp) / tempDiff * (bottom - top) + labelOffset + outerDotRadius;
                drawHighLine(canvas, highDotX, highDotY, nextX, highLineEndY);

                lowLineEndY = bottom - (((float) lowTemp - minTemperature) / tempDiff * (bottom - top)) + labelOffset + outerDotRadius;
                drawLowLine(canvas, lowDotX, lowDotY, nextX, lowLineEndY);
            }
        }
    }

    private void drawOuterDot(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, outerDotRadius, outerDotPaint);
    }

    private void drawInnerDot(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, innerDotRadius, innerDotPaint);
    }

    /**
     * Same size as the inner dot but in the low-series color, so the two series differ by their
     * center fill.
     */
    private void drawLowDot(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, innerDotRadius, lowDotPaint);
    }

    private void drawHighLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(startX, startY, stopX, stopY, highLinePaint);
    }

    /**
     * Centers the text on centerX using its measured bounds width; bottomY is passed to drawText
     * as the baseline.
     */
    private void drawHighLabel(Canvas canvas, float centerX, float bottomY) {
        String h = currentHigh + "℃";
        int offset = measureTextWidth(h);
        canvas.drawText(h, centerX - offset / 2f, bottomY, textPaint);
    }

    private void drawLowLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(startX, startY, stopX, stopY, lowLinePaint);
    }

    /**
     * topY is used as the text baseline, just like bottomY in drawHighLabel.
     */
    private void drawLowLabel(Canvas canvas, float centerX, float topY) {
        String l = currentLow + "℃";
        int offset = measureTextWidth(l);
        canvas.drawText(l, centerX - offset / 2f, topY, textPaint);
    }

    /**
     * Returns the width of the tight glyph bounds, which can differ slightly from the advance
     * width drawText lays the text out with.
     */
    private int measureTextWidth(String text) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }
}
