/*
 * Custom RelativeLayout for the ad card. It adds nothing of its own, so the layout file's children
 * and attributes define it.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The card that holds an ad slot (a FrameLayout with id adView); AdHelper fills the slot and shows
 * the card only when an ad loads.
 */
public class AdView extends RelativeLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
