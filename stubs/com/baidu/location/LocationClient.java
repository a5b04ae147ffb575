// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which can't be had
// here. A started client reports, on the main thread, a network fix for the city named by the
// system property "location.city", or a failed fix when it is not set; with a scan span of 1000 ms
// or more it reports again every span until stopped.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    public static final String CITY_PROPERTY = "location.city";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationClientOption option;
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            String city = System.getProperty(CITY_PROPERTY);
            BDLocation location = city == null || city.isEmpty()
                    ? new BDLocation(BDLocation.TypeServerError, null)
                    : new BDLocation(BDLocation.TypeNetWorkLocation, city);
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    /**
     * The flag is ignored in this stub, so a client is built whether or not consent was given,
     * unlike the Baidu SDK, whose LocationClient constructor throws when privacy consent is
     * missing.
     */
    public static void setAgreePrivacy(boolean agree) {
    }

    public LocationClient(Context context, LocationClientOption option) throws Exception {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }
}
