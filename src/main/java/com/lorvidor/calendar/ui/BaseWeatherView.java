/*
 * Abstract base for the weather page's cards: each subclass takes a WeatherInfo through
 * setWeatherInfo and shows its part of it.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lorvidor.calendar.model.WeatherInfo;

/**
 * A card of the weather page's list that shows part of a city's weather.
 */
public abstract class BaseWeatherView extends LinearLayout {

    public BaseWeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setWeatherInfo(WeatherInfo weatherInfo);
}
