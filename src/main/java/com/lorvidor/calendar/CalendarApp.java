/*
 * Reads a manifest offline flag at process start, then starts analytics, the app's initializers
 * and the two ad SDKs. The SDKs take their IDs from AdConfig, so AdConfig.init has to run before
 * them. The app also stores a first-launch time once, and it registers lifecycle callbacks that
 * report each resumed activity to ActivityTracker.
 */
package com.lorvidor.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.util.ActivityTracker;
import com.lorvidor.calendar.util.CommonUtils;
import com.qq.e.comm.managers.GDTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class CalendarApp extends Application {
	/**
	 * Copies the boolean meta-data "isoffline" from this package's manifest entry into
	 * CommonUtils.isOffline, falling back to false when the key is absent. If the package lookup
	 * throws, the method returns early and the flag keeps whatever value it already had.
	 */
	void loadOfflineFlag() {
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		CommonUtils.isOffline = applicationInfo.metaData.getBoolean(
				"isoffline", false);
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>"+CommonUtils.isOffline);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadOfflineFlag();
		AppInitializer.init(getApplicationContext());
		UMConfigure.preInit(this, "", "");
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
		// AdConfig.init has to come before the GDTAdSdk and TTAdSdk calls below, because both read
		// their app ID and name from AdConfig.
		AdConfig.init(this);
		GDTAdSdk.initWithoutStart(this,AdConfig.getAppId());
		TTAdSdk.init(this, new TTAdConfig.Builder()
				.appId(AdConfig.getTtAppId())
				.appName(AdConfig.getTtAppName())
				.titleBarTheme(1)
				.allowShowNotify(true)
				.debug(false)
				.directDownloadNetworkType()
				.supportMultiProcess(false).build());
		// A stored value of 0 means no start time has been written yet, so the time is recorded on
		// the first launch only and kept after that.
		if(AdConfig.getFirstStartTime()==0L){
			AdConfig.setFirstStartTime(System.currentTimeMillis());
		}
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(@NonNull Activity activity) {
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {
				// Only the resume callback does anything, so ActivityTracker always holds the
				// activity resumed most recently. None of the other callbacks clear it.
				ActivityTracker.getInstance().setCurrentActivity(activity);
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {
			}

			@Override
			public void onActivityStopped(@NonNull Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {
			}
		});
	}
}
