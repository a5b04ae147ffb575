/*
 * Wraps one SQLiteOpenHelper shared by every CityDao in the app. Reads of any table go through
 * queryTable, while insert, update and delete write only to "mycity". Every call opens the
 * writable database on demand, and callers own the returned Cursors and must close them. The three
 * tables are created on first open at version 1.
 */
package com.lorvidor.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The city database. "mycity" holds the user's cities (one row each, the located one flagged
 * isLocation=1) with their cached weather; "city" is the searchable city list and "hotcity" the
 * hot-city grid, both filled from assets by CityListParser.init.
 */
public class CityDao {
    private static final String DB_NAME = "city.db";
    private static final String TABLE_CITIES = "mycity";

    /**
     * The shared helper, replaced only when a different application context arrives.
     */
    private static Helper helper;

    private final Helper dbHelper;

    public CityDao(Context context) {
        // Using the application context keeps the helper from holding an activity and lets the
        // identity check in getHelper match across screens.
        dbHelper = getHelper(context.getApplicationContext());
    }

    /**
     * Synchronized, so two screens building a CityDao at the same time get one helper.
     */
    private static synchronized Helper getHelper(Context app) {
        // One connection per application, shared by every screen that builds a CityDao.
        if (helper == null || helper.app != app) {
            // The old helper's connection is closed before it is replaced.
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(app);
        }
        return helper;
    }

    /** Rows of the user's cities. */
    public Cursor queryCities(String[] columns, String selection, String[] selectionArgs,
            String orderBy) {
        return queryTable(TABLE_CITIES, columns, selection, selectionArgs, orderBy);
    }

    public Cursor queryTable(String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
        // No grouping or having clause is used, and the caller closes the Cursor.
        return dbHelper.getWritableDatabase().query(table, columns, selection, selectionArgs,
                null, null, orderBy);
    }

    public long insert(ContentValues values) {
        // Returns the new row id, or -1 when SQLite reports a failure.
        return dbHelper.getWritableDatabase().insert(TABLE_CITIES, null, values);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return dbHelper.getWritableDatabase().update(TABLE_CITIES, values, whereClause, whereArgs);
    }

    public int delete(String whereClause, String[] whereArgs) {
        // Returns the number of rows removed; a null whereClause removes every row.
        return dbHelper.getWritableDatabase().delete(TABLE_CITIES, whereClause, whereArgs);
    }

    /** Replaces the rows of a city-list table ("city" or "hotcity") in one transaction. */
    public void fillTable(String table, List<ContentValues> rows) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete is inside the transaction. If an insert throws, endTransaction without
            // setTransactionSuccessful rolls the delete back and the table keeps its previous
            // rows.
            db.delete(table, null, null);
            for (ContentValues row : rows) {
                db.insert(table, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Closes the connection; the next call opens it again. */
    public void close() {
        // The helper is shared, so this closes the connection for every CityDao. SQLiteOpenHelper
        // reopens it on the next getWritableDatabase.
        dbHelper.close();
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context app;

        Helper(Context app) {
            // Version 1. onUpgrade does nothing, so raising the version would leave the existing
            // tables unchanged.
            super(app, DB_NAME, null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // refreshTime, pubTime, isLocation and orderIndex all default to 0, and weatherInfo
            // holds the cached JSON body.
            db.execSQL("CREATE TABLE " + TABLE_CITIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT, postID TEXT, refreshTime INTEGER DEFAULT 0,"
                    + " pubTime INTEGER DEFAULT 0, weatherInfo TEXT,"
                    + " isLocation INTEGER DEFAULT 0, orderIndex INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " pinyin TEXT, py TEXT, phoneCode TEXT, areaCode TEXT, postID TEXT,"
                    + " province TEXT, city TEXT)");
            db.execSQL("CREATE TABLE hotcity (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " postID TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
