/*
 * Wraps a Baidu LocationClient to report the current city to a LocationCallback. The constructor
 * builds the client with high-accuracy, address-enabled options and registers one listener. start
 * begins repeated fixes and calls onLocationStarted. The listener then either reports a city and
 * stops, or reports failure and stops after five unusable fixes. If building the client throws,
 * locationClient stays null; start and stop then do nothing, and isRunning returns false.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

    private LocationClient locationClient = null;
    private int retryCount;
    BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only a network-based fix with a non-empty city counts. GPS fixes and other types add
            // to retryCount the same way a null fix does.
            if(location != null && location.getLocType() == BDLocation.TypeNetWorkLocation && !TextUtils.isEmpty(location.getCity())) {

                // Every 市 character is removed from the city name before it is passed on.
                String city = location.getCity().replace("市","");
                callback.onCityLocated(city);
                stop();
            }else {
                retryCount++;
                // retryCount counts unusable fixes since the last start or stop, and the fifth one
                // ends the attempt.
                if(retryCount >= 5) {
                    callback.onLocationFailed();
                    stop();
                }
            }
        }
    };
    private LocationCallback callback;

    public LocationHelper(Context context, LocationCallback callback) {

        if (callback == null) {
            throw new NullPointerException("LocationListener can't be null");
        }

        this.callback = callback;
        try {
            // Privacy consent is set on the SDK before the client is built.
            LocationClient.setAgreePrivacy(true);
            locationClient = new LocationClient(context, buildOptions(context));
            locationClient.registerLocationListener(locationListener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private LocationClientOption buildOptions(Context context){
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(1000);
        option.setProdName(context.getPackageName());
        option.setIsNeedAddress(true);
        return option;
    }

    public boolean isRunning() {

        if(locationClient != null) {
            return locationClient.isStarted();
        } else {
            return false;
        }
    }

    public void start(){
        if(locationClient != null) {
            locationClient.start();
            callback.onLocationStarted();
            retryCount = 0;
        }
    }

    public void stop(){
        if(locationClient != null) {
            locationClient.stop();
            retryCount = 0;
        }
    }

    public interface LocationCallback{
        void onCityLocated(String city);
        void onLocationStarted();
        void onLocationFailed();
    }
}
