/*
 * Maps the active network, read through the deprecated NetworkInfo API, to one of three codes: no
 * connection, a Wi-Fi or Ethernet link, or anything else, which is counted as mobile.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Kind of the active connection, which sets how long cached weather stays fresh.
 */
public class NetworkUtils {
    public static final int TYPE_NONE = 0;
    /** Wi-Fi or Ethernet. */
    public static final int TYPE_WIFI = 1;
    /** A metered (mobile) connection. */
    public static final int TYPE_MOBILE = 2;

    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the method
        // returns TYPE_NONE instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return TYPE_WIFI;
        }
        // Every other connected type, such as mobile data or a VPN, falls through to TYPE_MOBILE.
        return TYPE_MOBILE;
    }
}
