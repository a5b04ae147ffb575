/*
 * Gives the city screens a CityDao and helpers over the stored cities: reading them in their
 * order, looking a name up in the "city" list, and storing the located city. Subclasses must call
 * super.onCreate before using cityDao, because it is null until then. Locating goes through one
 * LocationHelper, which is made on the first startLocation call.
 */
package com.lorvidor.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.LocationHelper;

import java.util.List;

/**
 * Base of the city screens: the city database and locating.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it is null until super.onCreate has run.
     */
    protected CityDao cityDao;
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityDao = new CityDao(this);
    }

    /** The stored cities in the user's order. */
    protected List<CityInfo> loadCities() {
        // A null column list reads every column. Sorting on orderIndex ASC keeps the order that
        // saveLocationCity and the add paths build by appending at the current count.
        return CityListParser.parseCities(cityDao.queryCities(null, null, null, "orderIndex ASC"));
    }

    /**
     * A CityInfo with the given name; its postId is set from the city table and stays null when
     * the table has no city of that name.
     */
    protected CityInfo findCityByName(String name) {
        CityInfo city = new CityInfo();
        city.setName(name);
        // Only the first matching row is used when several rows share the name.
        Cursor cursor = cityDao.queryTable("city", new String[] { "postID" }, "name=?",
                new String[] { name }, null);
        if (cursor.moveToFirst()) {
            city.setPostId(cursor.getString(cursor.getColumnIndex("postID")));
        }
        cursor.close();
        return city;
    }

    /** Stores the city as the location row, replacing the previous one, after the other cities. */
    protected void saveLocationCity(CityInfo city) {
        // Deleting first keeps at most one isLocation=1 row. It also keeps the old location row
        // out of the count below: with three stored cities, one of them located, the delete leaves
        // two and the new row gets orderIndex 2.
        cityDao.delete("isLocation=?", new String[] { "1" });
        ContentValues values = new ContentValues();
        values.put("name", city.getName());
        values.put("postID", city.getPostId());
        values.put("refreshTime", 0L);
        values.put("isLocation", 1);
        values.put("orderIndex", loadCities().size());
        cityDao.insert(values);
    }

    protected void startLocation(LocationHelper.LocationCallback callback) {
        if (locationHelper == null) {
            // Built only once. Later calls reuse it and keep the callback passed on the first
            // call.
            locationHelper = new LocationHelper(this, callback);
        }
        locationHelper.start();
    }

    protected void stopLocation() {
        // Does nothing when locating was never started.
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }
}
