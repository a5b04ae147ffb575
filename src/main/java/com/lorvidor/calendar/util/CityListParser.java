package com.lorvidor.calendar.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.CityInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the city tables from the shipped list and turns city rows into CityInfo objects.
 */
public class CityListParser {
    /** The shipped city list: a CSV with a header row, the last column "hot" (1 = hot city). */
    private static final String CITY_LIST_ASSET = "citylist.csv";

    /**
     * Loads the shipped city list into the "city" and "hotcity" tables when the city table is
     * still empty (the first start).
     */
    public static void init(Context context) {
        CityDao dao = new CityDao(context);
        Cursor cursor = dao.queryTable("city", new String[] { "_id" }, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return;
        }
        List<ContentValues> cities = new ArrayList<>();
        List<ContentValues> hotCities = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CITY_LIST_ASSET), StandardCharsets.UTF_8))) {
            String[] header = reader.readLine().split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                if (fields.length != header.length) {
                    continue;
                }
                ContentValues row = new ContentValues();
                for (int i = 0; i < header.length - 1; i++) {
                    row.put(header[i], fields[i]);
                }
                cities.add(row);
                if ("1".equals(fields[header.length - 1])) {
                    ContentValues hot = new ContentValues();
                    hot.put("name", row.getAsString("name"));
                    hot.put("postID", row.getAsString("postID"));
                    hotCities.add(hot);
                }
            }
        } catch (IOException e) {
            Log.e("CityListParser", "city list not readable", e);
            return;
        }
        // The city table goes last: while it is empty, the next start loads the list again.
        dao.fillTable("hotcity", hotCities);
        dao.fillTable("city", cities);
    }

    /**
     * Reads every row of a cursor over any of the city tables into a CityInfo, taking the columns
     * the cursor has, and closes the cursor.
     */
    public static List<CityInfo> parseCities(Cursor cursor) {
        List<CityInfo> cities = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                CityInfo city = new CityInfo();
                city.setName(getString(cursor, "name"));
                city.setPostId(getString(cursor, "postID"));
                city.setPinyin(getString(cursor, "pinyin"));
                city.setPy(getString(cursor, "py"));
                city.setPhoneCode(getString(cursor, "phoneCode"));
                city.setAreaCode(getString(cursor, "areaCode"));
                city.setProvince(getString(cursor, "province"));
                city.setCity(getString(cursor, "city"));
                city.setWeatherInfo(getString(cursor, "weatherInfo"));
                city.setLocation("1".equals(getString(cursor, "isLocation")));
                cities.add(city);
            }
        } finally {
            cursor.close();
        }
        return cities;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
