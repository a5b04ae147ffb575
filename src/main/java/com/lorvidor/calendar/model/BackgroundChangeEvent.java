/*
 * Carries one background resource id from a weather page to EventBus subscribers. A new event
 * holds 0 until setBackground is called.
 */
package com.lorvidor.calendar.model;

/**
 * Posted on EventBus by the visible weather page: the background resource that fits its weather.
 */
public class BackgroundChangeEvent {
    private int backgroundRes;

    public void setBackground(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }
}
