/*
 * Process-wide holder, created eagerly, of the last activity passed to setCurrentActivity.
 */
package com.lorvidor.calendar.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity last resumed (set by CalendarApp's lifecycle callbacks) without keeping it
 * alive.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Weak, so a finished activity can still be garbage collected; the reference starts empty.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
