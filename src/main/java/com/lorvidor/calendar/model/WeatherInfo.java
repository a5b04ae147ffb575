/*
 * Parses the weather service's JSON into a tree of WeatherInfo. The top object is today, and it
 * owns yesterday and the forecast list, while each nested day has only the per-day fields.
 * Required fields are read with getString and throw when missing. The rest are read with optString
 * and default to empty text.
 */
package com.lorvidor.calendar.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One day's weather as the weather service sends it: today at the top level with "temperature",
 * "yesterday", and "forecast" from tomorrow on. Each day has "type", "high" ("高温 25.0℃"), "low"
 * ("低温 14.0℃"), "wind", "aqi", "date" and "week".
 */
public class WeatherInfo {
    private String temperature;
    private String aqi;
    private String weatherType;
    private String highTemp;
    private String lowTemp;
    private String windPower;
    private String date;
    private String week;
    private WeatherInfo yesterday;
    /**
     * Empty for nested days; only the top-level object gets entries.
     */
    private final ArrayList<WeatherInfo> forecastList = new ArrayList<>();

    /**
     * Null for a null or empty body (nothing cached); a body that isn't such JSON throws.
     */
    public static WeatherInfo parse(String json) throws JSONException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        // Today's per-day fields come from the top object itself, and temperature, yesterday and
        // forecast are then added to it.
        WeatherInfo info = parseDay(object);
        // A missing "temperature", "yesterday" or "forecast" throws, so a partial body yields no
        // WeatherInfo at all.
        info.temperature = object.getString("temperature");
        info.yesterday = parseDay(object.getJSONObject("yesterday"));
        JSONArray forecast = object.getJSONArray("forecast");
        for (int i = 0; i < forecast.length(); i++) {
            // Kept in the body's order; a forecast of 15 days gives 15 entries.
            info.forecastList.add(parseDay(forecast.getJSONObject(i)));
        }
        return info;
    }

    private static WeatherInfo parseDay(JSONObject object) throws JSONException {
        WeatherInfo day = new WeatherInfo();
        // "type", "high" and "low" are required. The high and low texts are kept as sent, label
        // and unit included.
        day.weatherType = object.getString("type");
        day.highTemp = object.getString("high");
        day.lowTemp = object.getString("low");
        day.windPower = object.optString("wind");
        // Optional fields become "" when missing.
        day.aqi = object.optString("aqi");
        day.date = object.optString("date");
        day.week = object.optString("week");
        return day;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getAqi() {
        return aqi;
    }

    public String getWeatherType() {
        return weatherType;
    }

    public String getHighTemp() {
        return highTemp;
    }

    public String getLowTemp() {
        return lowTemp;
    }

    public String getWindPower() {
        return windPower;
    }

    public String getDate() {
        return date;
    }

    public String getWeek() {
        return week;
    }

    public WeatherInfo getYesterday() {
        return yesterday;
    }

    public ArrayList<WeatherInfo> getForecastList() {
        return forecastList;
    }
}
