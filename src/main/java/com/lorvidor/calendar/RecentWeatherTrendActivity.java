/*
 * Shows one city's trend and can add that city. onCreate reads the extras and looks the postID up
 * among the stored cities to learn whether the city is already added and whether it has a cached
 * body. It draws from that body or, when that fails, asks ApiClient for the weather by name and
 * draws the reply on the UI thread. showWeather is the one place a body becomes a WeatherInfo and
 * the chart, and every failure path ends in the same toast. addCity appends a row at the end of
 * the user's order and returns the result.
 */
package com.lorvidor.calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.RecentWeatherTrendView;
import com.lorvidor.calendar.util.ApiClient;
import com.lorvidor.calendar.util.WeatherCallback;
import com.pomelo.weather.R;

import org.json.JSONException;

/**
 * The 15-day trend of one city (extras "postID", "name", "pageType"). The weather is the city's
 * stored body when it has one, else it is fetched by name. With pageType 1 (opened from the city
 * search or the hot cities) a city not yet added can be added: the screen then closes with result
 * 1 and the extra "postId", which the city screens pass back up to the weather tab.
 */
public class RecentWeatherTrendActivity extends BaseActivity implements View.OnClickListener {
    private String postId;
    private String name;
    private TextView addButton;
    private RecentWeatherTrendView trendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_weather_trend);
        ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true).init();

        postId = getIntent().getStringExtra("postID");
        name = getIntent().getStringExtra("name");
        // Defaults to 0 when the extra is absent, and 0 hides the add button.
        int pageType = getIntent().getIntExtra("pageType", 0);
        findViewById(R.id.back).setOnClickListener(this);
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(this);
        trendView = findViewById(R.id.trendView);

        String stored = null;
        // The lookup is by postID, not by name. A match means the city is already stored, so it
        // can't be added a second time from here.
        Cursor cursor = cityDao.queryCities(new String[]{"name", "weatherInfo"}, "postID=?",
                new String[]{postId}, null);
        boolean added = cursor.moveToFirst();
        if (added) {
            // A name passed in the extras wins. The stored name fills in only when the extra is
            // missing.
            if (name == null) {
                name = cursor.getString(0);
            }
            stored = cursor.getString(1);
        }
        cursor.close();
        ((TextView) findViewById(R.id.title)).setText(name);
        // Visible only for pageType 1 and a city not yet stored. For example, pageType 1 with a
        // matching row still hides it.
        addButton.setVisibility(pageType == 1 && !added ? View.VISIBLE : View.GONE);

        // A stored body that is null, empty or unreadable makes showWeather return false, and the
        // city is then fetched by name.
        if (!showWeather(stored)) {
            ApiClient.getInstance().requestWeather(name, new WeatherCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    // The views are touched only on the UI thread, so both the drawing and the
                    // toast are posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!showWeather(result)) {
                                showFailure();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailure();
                        }
                    });
                }
            });
        }
    }

    /** Draws the trend of the body; false when there is none or it can't be read. */
    private boolean showWeather(String body) {
        WeatherInfo info;
        try {
            // parse returns null for a null or empty body and throws for malformed JSON or a
            // missing required field; both cases become false here.
            info = WeatherInfo.parse(body);
        } catch (JSONException e) {
            return false;
        }
        if (info == null) {
            return false;
        }
        trendView.setData(info);
        return true;
    }

    private void showFailure() {
        Toast.makeText(this, "获取天气失败...", Toast.LENGTH_SHORT).show();
    }

    private void addCity() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("postID", postId);
        values.put("refreshTime", 0L);
        values.put("isLocation", 0);
        // The current count becomes the new row's orderIndex, which places it after every stored
        // city; two stored cities give index 2.
        values.put("orderIndex", loadCities().size());
        cityDao.insert(values);
        Intent data = new Intent();
        data.putExtra("postId", postId);
        // Result code 1 with the "postId" extra is the answer described above. The back path sets
        // no result, so the caller then gets the default canceled result.
        setResult(1, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.add) {
            addCity();
        }
    }
}
