package com.lorvidor.calendar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the weather service: GET {base}?{city name} answers the city's weather as JSON (the
 * format WeatherInfo.parse reads); a city the service doesn't know answers 404. The base URL is
 * the system property "weather.api.url" when set.
 */
public class ApiClient {
    public static final String DEFAULT_BASE_URL = "http://weather.example/weather";

    private static ApiClient instance;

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
        HttpURLConnection connection = null;
        try {
            String base = System.getProperty("weather.api.url", DEFAULT_BASE_URL);
            URL url = new URL(base + "?" + URLEncoder.encode(cityName, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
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
                    callback.onSuccess(body);
                } else {
                    callback.onError("no weather for " + cityName);
                }
            }
        }, "weather-request").start();
    }
}
