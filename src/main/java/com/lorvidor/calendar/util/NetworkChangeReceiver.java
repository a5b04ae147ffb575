/*
 * Reacts to every connectivity broadcast by asking CommonUtils whether the device is connected,
 * and shows a short toast only when it is not; a regained connection shows nothing.
 */
package com.lorvidor.calendar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered by MainActivity for connectivity changes: tells the user when the network is lost.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CommonUtils.isNetworkConnected(context)) {
            Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }
}
