/*
 * Shows a summary of today, tomorrow and the day after in three child containers, and opens the
 * trend screen when tapped. onFinishInflate must run before setWeatherInfo, because it finds the
 * containers that bindDay writes into. Today's values come from the record itself and the next two
 * days from forecast entries 0 and 1. Each forecast helper checks the list before reading it. The
 * trend screen receives whatever city id setCityPostId last stored.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvidor.calendar.RecentWeatherTrendActivity;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.util.WeatherUtil;
import com.pomelo.weather.R;

public class RecentWeatherView extends BaseWeatherView {

    private LinearLayout todayView;
    private LinearLayout tomorrowView;
    private LinearLayout dayAfterView;
    /**
     * Used only as the extra sent with the click intent.
     */
    private String cityPostId;

    public RecentWeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentWeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The ids map in order to today, tomorrow and the day after, matching bindDay's positions
        // 0, 1 and 2.
        todayView = findViewById(R.id.day1);
        tomorrowView = findViewById(R.id.day2);
        dayAfterView = findViewById(R.id.day3);

        // Sends the id from setCityPostId under the key "postID", or null if that was never called.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RecentWeatherTrendActivity.class);
                intent.putExtra("postID", cityPostId);
                intent.putExtra("pageType", 0);
                getContext().startActivity(intent);
            }
        });
    }

    public void setCityPostId(String postId) {
        cityPostId = postId;
    }

    /**
     * Rebinds all three days on each call, so the views show the latest record.
     */
    @Override
    public void setWeatherInfo(WeatherInfo weatherInfo) {
        bindDay(0, weatherInfo);
        bindDay(1, weatherInfo);
        bindDay(2, weatherInfo);
    }

    /**
     * Any position other than 0 or 1 selects the day-after container. The same child ids are
     * looked up in each container.
     */
    private void bindDay(int position, WeatherInfo weatherInfo) {
        View view;
        if (position == 0) {
            view = todayView;
        } else if (position == 1) {
            view = tomorrowView;
        } else {
            view = dayAfterView;
        }

        TextView dayDes = view.findViewById(R.id.dayDes);

        ImageView weatherTypePic = view.findViewById(R.id.weatherTypePic);
        TextView weatherTypeText = view.findViewById(R.id.weatherTypeText);
        TextView airQuality = view.findViewById(R.id.airQuality);
        TextView highLow = view.findViewById(R.id.highLow);

        // Today reads no forecast entry, so it renders even when the forecast list is null or
        // empty.
        if (position == 0) {
            dayDes.setText("今天");

            weatherTypePic.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(weatherInfo.getWeatherType()));
            weatherTypeText.setText(weatherInfo.getWeatherType());
            airQuality.setText(WeatherUtil.getAirQualityLevelSimple(weatherInfo));
            airQuality.setBackgroundResource(WeatherUtil.getAirQualityIconRes(weatherInfo));
            highLow.setText(WeatherUtil.formatTempSlash(weatherInfo.getHighTemp(), weatherInfo.getLowTemp()));
        } else if (position == 1) {
            dayDes.setText("明天");

            // The forecast index is position minus one: tomorrow is entry 0 and the day after is
            // entry 1.
            setDayIcon(weatherTypePic, weatherInfo, 0);
            setDayWeatherText(weatherTypeText, weatherInfo, 0);
            setDayAirQuality(airQuality, weatherInfo, 0);
            setDayHighLow(highLow, weatherInfo, 0);
        } else {
            dayDes.setText("后天");

            setDayIcon(weatherTypePic, weatherInfo, 1);
            setDayWeatherText(weatherTypeText, weatherInfo, 1);
            setDayAirQuality(airQuality, weatherInfo, 1);
            setDayHighLow(highLow, weatherInfo, 1);
        }
    }

    /**
     * When the entry is missing the icon is left as it was, unlike air quality and high/low, which
     * get placeholder text.
     */
    private void setDayIcon(ImageView imageView, WeatherInfo weatherInfo, int position) {
        if (weatherInfo.getForecastList() == null || weatherInfo.getForecastList().size() <= position) {
            return;
        }
        WeatherInfo info = weatherInfo.getForecastList().get(position);
        imageView.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(info.getWeatherType()));
    }

    private void setDayWeatherText(TextView textView, WeatherInfo weatherInfo, int position) {
        if (weatherInfo.getForecastList() == null || weatherInfo.getForecastList().size() <= position) {
            return;
        }
        WeatherInfo info = weatherInfo.getForecastList().get(position);
        textView.setText(info.getWeatherType());
    }

    /**
     * The placeholder path sets only the text, so a background from an earlier bind stays in
     * place.
     */
    private void setDayAirQuality(TextView textView, WeatherInfo weatherInfo, int position) {
        if (weatherInfo.getForecastList() == null || weatherInfo.getForecastList().size() <= position) {
            textView.setText("--");
        } else {
            WeatherInfo info = weatherInfo.getForecastList().get(position);
            textView.setBackgroundResource(WeatherUtil.getAirQualityIconRes(info));
            textView.setText(WeatherUtil.getAirQualityLevelSimple(info));
        }
    }

    /**
     * For a missing day, nulls are passed so formatTempSlash decides the text shown.
     */
    private void setDayHighLow(TextView textView, WeatherInfo weatherInfo, int position) {
        if (weatherInfo.getForecastList() == null || weatherInfo.getForecastList().size() <= position) {
            textView.setText(WeatherUtil.formatTempSlash(null, null));
        } else {
            WeatherInfo info = weatherInfo.getForecastList().get(position);
            textView.setText(WeatherUtil.formatTempSlash(info.getHighTemp(), info.getLowTemp()));
        }
    }
}
