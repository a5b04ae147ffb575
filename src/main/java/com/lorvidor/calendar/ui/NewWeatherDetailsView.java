/*
 * Fills the details card's four text views from a WeatherInfo. The views come from the layout, so
 * setWeatherInfo works only after the children are inflated; the air quality line joins the index
 * and WeatherUtil's level with a space.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.util.WeatherUtil;
import com.pomelo.weather.R;

/**
 * The details card of today's weather: weather, wind, air quality index and date.
 */
public class NewWeatherDetailsView extends BaseWeatherView {

    public NewWeatherDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void setWeatherInfo(WeatherInfo weatherInfo) {
        ((TextView) findViewById(R.id.detailType)).setText(weatherInfo.getWeatherType());
        ((TextView) findViewById(R.id.detailWind)).setText(weatherInfo.getWindPower());
        ((TextView) findViewById(R.id.detailAqi)).setText(weatherInfo.getAqi() + " "
                + WeatherUtil.getAirQualityLevel(weatherInfo));
        ((TextView) findViewById(R.id.detailDate)).setText(weatherInfo.getDate());
    }
}
