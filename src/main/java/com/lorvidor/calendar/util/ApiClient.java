/*
 * Lazily created shared client. fetchWeather builds the request URL and calls HttpClient.get, and
 * requestWeather runs that call on a new thread and hands the result to a WeatherCallback.
 */
package com.lorvidor.calendar.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Client of the weather service: GET {base}?{city name} answers the city's weather as JSON (the
 * format WeatherInfo.parse reads); a city the service doesn't know answers 404. The base URL is
 * the system property "weather.api.url" when set.
 */
public class ApiClient {
    private static final String DEFAULT_BASE_URL = "http://weather.example/weather";

    private static ApiClient instance;

    /**
     * Synchronized so threads racing on the first call share one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Blocking: the body of the city's weather, or null when the request fails or the service
     * answers anything but 200.
     */
    public String fetchWeather(String cityName) {
        String base = System.getProperty("weather.api.url", DEFAULT_BASE_URL);
        try {
            // The city name is URL-encoded so spaces and non-ASCII names survive in the query; the
            // catch exists only because encode declares the checked exception, and UTF-8 is always
            // supported.
            return HttpClient.get(base + "?" + URLEncoder.encode(cityName, "UTF-8"), 10000);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Fetches on a new thread and answers there: onSuccess with the body, or onError.
     */
    public void requestWeather(final String cityName, final WeatherCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = fetchWeather(cityName);
                if (body != null) {
                    // Both callbacks run on the worker thread, so a caller that touches views must
                    // post back to the main thread.
                    callback.onSuccess(body);
                } else {
                    callback.onError("no weather for " + cityName);
                }
            }
        }, "weather-request").start();
    }
}
