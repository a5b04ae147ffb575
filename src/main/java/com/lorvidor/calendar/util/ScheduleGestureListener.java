/*
 * Passes vertical scroll distances from a GestureDetector to a ScheduleLayout and ignores
 * horizontal movement.
 */
package com.lorvidor.calendar.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorvidor.calendar.ui.ScheduleLayout;

public class ScheduleGestureListener extends GestureDetector.SimpleOnGestureListener {

    private ScheduleLayout scheduleLayout;

    public ScheduleGestureListener(ScheduleLayout scheduleLayout) {
        this.scheduleLayout = scheduleLayout;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is the previous Y minus the current Y, so it is positive when the finger moves
        // up.
        scheduleLayout.onVerticalScroll(distanceY);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture at the down event, so later scrolls are still
        // reported.
        return true;
    }

}
