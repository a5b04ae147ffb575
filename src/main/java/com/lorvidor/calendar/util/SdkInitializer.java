/*
 * Sets the location SDK's privacy-consent flag through one static call, so it must run before any
 * LocationClient is constructed, for instance by a tab that locates the user.
 */
package com.lorvidor.calendar.util;

import android.app.Application;

import com.baidu.location.LocationClient;

/**
 * Once the main screen is up: tells the location SDK that the user accepted its privacy terms, which
 * it requires before any LocationClient is made (the weather and calendar tabs locate the user).
 */
public class SdkInitializer {

    public static void init(Application application) {
        LocationClient.setAgreePrivacy(true);
    }
}
