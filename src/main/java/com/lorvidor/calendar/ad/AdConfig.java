/*
 * Keeps ad and holiday-data settings in a private SharedPreferences file named "ad", through
 * static getters and setters. init must run before any accessor, because prefs stays null until
 * then. Each getter reads one key and falls back to a default when the key is absent: a literal,
 * one of the two default URL fields, or a string resource looked up through appContext. Each
 * setter writes the same key and commits at once, so a following getter sees the new value.
 * AdListAdapter reads isHasAd and isUseTtAd here to decide whether ad rows show and which ad
 * source they use.
 */
package com.lorvidor.calendar.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.pomelo.weather.R;

public class AdConfig {

	/**
	 * Null until the first init call; the null check in init also relies on it, so the file is
	 * opened only once per process.
	 */
	private static SharedPreferences prefs;
	/**
	 * Context from the first init call; every getter whose default is a string resource uses it,
	 * so those getters need init first as well.
	 */
	public static Context appContext;

	/**
	 * Returned by getRedUrl while no "redUrl" value is stored; the field is public and not final,
	 * so reassigning it changes what later unset reads return.
	 */
	public static String defaultRedUrl = "http://m.redpacket.example?appKey=YOUR_APP_KEY&appType=app&appEntrance=1&business=money&i=__IMEI__&f=__IDFA__";
	/**
	 * Fallback for getHolidayUrl in the same way as defaultRedUrl: used only while "holidayUrl"
	 * has never been written.
	 */
	public static String defaultHolidayUrl = "http://static.calendar.example/static/wifi/holiday.json";

	/**
	 * Only the first call has an effect; a later call with another Context keeps the first context
	 * and the already opened preferences.
	 */
	public static void init(Context context) {
		if (prefs != null) {
			return;
		}
		appContext = context;
		prefs = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
	}

	/**
	 * Ads count as enabled by default: the result is true until setHasAd(false) has been stored.
	 */
	public static boolean isHasAd() {
		return prefs.getBoolean("hasAD", true);
	}

	/**
	 * commit writes to disk synchronously before returning, on the caller's thread; every setter
	 * below uses the same edit-put-commit sequence.
	 */
	public static void setHasAd(boolean hasAd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hasAD", hasAd);
		editor.commit();
	}

	public static boolean isRedOutside() {
		return prefs.getBoolean("redOutside", false);
	}

	public static void setRedOutside(boolean redOutside) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("redOutside", redOutside);
		editor.commit();
	}

	/**
	 * The resource default is looked up on every call, even when "APPID" is stored, because Java
	 * evaluates the getString argument first; the same holds for every resource-backed getter.
	 */
	public static String getAppId() {
		return prefs.getString("APPID", appContext.getResources().getString(R.string.gdtadappId_calendar));
	}

	public static void setAppId(String appId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("APPID", appId);
		editor.commit();
	}

	/**
	 * Returns 30 until a value is stored; the stored int is returned as is, with no range check.
	 */
	public static int getAdInitInterval() {
		return prefs.getInt("AdInitInterval", 30);
	}

	public static void setAdInitInterval(int adInitInterval) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("AdInitInterval", adInitInterval);
		editor.commit();
	}

	/**
	 * Returns 5 until a value is stored, with no range check on stored values.
	 */
	public static int getAdShowInterval() {
		return prefs.getInt("AdShowInterval", 5);
	}

	public static void setAdShowInterval(int adShowInterval) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("AdShowInterval", adShowInterval);
		editor.commit();
	}

	public static String getBannerPosId() {
		return prefs.getString("BannerPosId", appContext.getResources().getString(R.string.BannerPosID));
	}

	public static void setBannerPosId(String bannerPosId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BannerPosId", bannerPosId);
		editor.commit();
	}

	/**
	 * Gives 0 both when nothing was stored and when 0 itself was stored, so callers cannot tell
	 * those cases apart.
	 */
	public static long getFirstStartTime() {
		return prefs.getLong("firstStartTime", 0);
	}

	public static void setFirstStartTime(long firstStartTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("firstStartTime", firstStartTime);
		editor.commit();
	}

	public static boolean isHasRedPacket() {
		return prefs.getBoolean("hasredpacket", false);
	}

	public static void setHasRedPacket(boolean hasRedPacket) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hasredpacket", hasRedPacket);
		editor.commit();
	}

	/**
	 * Independent of holidayNewDownloaded: each flag has its own key and defaults to false.
	 */
	public static boolean isHasHolidayNew() {
		return prefs.getBoolean("hasHolidayNew", false);
	}

	public static void setHasHolidayNew(boolean hasHolidayNew) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hasHolidayNew", hasHolidayNew);
		editor.commit();
	}

	public static boolean isHolidayNewDownloaded() {
		return prefs.getBoolean("holidayNewDownloaded", false);
	}

	public static void setHolidayNewDownloaded(boolean holidayNewDownloaded) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("holidayNewDownloaded", holidayNewDownloaded);
		editor.commit();
	}

	/**
	 * Falls back to defaultHolidayUrl, read at call time, while the key is unset.
	 */
	public static String getHolidayUrl() {
		return prefs.getString("holidayUrl", defaultHolidayUrl);
	}

	public static void setHolidayUrl(String holidayUrl) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("holidayUrl", holidayUrl);
		editor.commit();
	}

	/**
	 * Holiday version and year each default to a fixed literal until their setters store a value.
	 */
	public static int getHolidayVersion() {
		return prefs.getInt("holidayVersion", 129);
	}

	public static void setHolidayVersion(int holidayVersion) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("holidayVersion", holidayVersion);
		editor.commit();
	}

	public static int getHolidayYear() {
		return prefs.getInt("holidayYear", 2022);
	}

	public static void setHolidayYear(int holidayYear) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("holidayYear", holidayYear);
		editor.commit();
	}

	/**
	 * Keys are case-sensitive, so the getter and setter must keep the exact spelling
	 * "NativeExpressPosID" to share a value.
	 */
	public static String getNativeExpressPosId() {
		return prefs.getString("NativeExpressPosID", appContext.getResources().getString(R.string.gdtadnativeID_calendar));
	}

	public static void setNativeExpressPosId(String nativeExpressPosId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("NativeExpressPosID", nativeExpressPosId);
		editor.commit();
	}

	public static String getRedUrl() {
		return prefs.getString("redUrl", defaultRedUrl);
	}

	public static void setRedUrl(String redUrl) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("redUrl", redUrl);
		editor.commit();
	}

	public static String getSplashPosId() {
		return prefs.getString("SplashPosID", appContext.getResources().getString(R.string.gdtadSplashAd_calendar));
	}

	public static void setSplashPosId(String splashPosId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SplashPosID", splashPosId);
		editor.commit();
	}

	/**
	 * The TT-prefixed keys are stored apart from the unprefixed ones; both sets live side by side,
	 * and isUseTtAd is what AdListAdapter uses to choose between them.
	 */
	public static String getTtAppId() {
		return prefs.getString("TTAppId", appContext.getResources().getString(R.string.ttadappId_calendar));
	}

	public static void setTtAppId(String appId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTAppId", appId);
		editor.commit();
	}

	public static String getTtAppName() {
		return prefs.getString("TTAppName", appContext.getResources().getString(R.string.ttadappName_calendar));
	}

	public static void setTtAppName(String appName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTAppName", appName);
		editor.commit();
	}

	public static void setTtBannerId(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId", bannerId);
		editor.commit();
	}

	/**
	 * The four 300x200 ids use separate keys and separate resource defaults; setting one leaves
	 * the others unchanged.
	 */
	public static String getTtBanner300x200Id1() {
		return prefs.getString("TTBannerId_300_200_1", appContext.getResources().getString(R.string.TTBannerId_300_200_1));
	}

	public static void setTtBanner300x200Id1(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_300_200_1", bannerId);
		editor.commit();
	}

	public static String getTtBanner300x200Id2() {
		return prefs.getString("TTBannerId_300_200_2", appContext.getResources().getString(R.string.TTBannerId_300_200_2));
	}

	public static void setTtBanner300x200Id2(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_300_200_2", bannerId);
		editor.commit();
	}

	public static String getTtBanner300x200Id3() {
		return prefs.getString("TTBannerId_300_200_3", appContext.getResources().getString(R.string.TTBannerId_300_200_3));
	}

	public static void setTtBanner300x200Id3(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_300_200_3", bannerId);
		editor.commit();
	}

	public static String getTtBanner300x200Id4() {
		return prefs.getString("TTBannerId_300_200_4", appContext.getResources().getString(R.string.TTBannerId_300_200_4));
	}

	public static void setTtBanner300x200Id4(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_300_200_4", bannerId);
		editor.commit();
	}

	public static String getTtBanner300x75Id() {
		return prefs.getString("TTBannerId_300_75", appContext.getResources().getString(R.string.TTBannerId_300_75));
	}

	public static void setTtBanner300x75Id(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_300_75", bannerId);
		editor.commit();
	}

	public static String getTtBanner320x50Id() {
		return prefs.getString("TTBannerId_320_50", appContext.getResources().getString(R.string.TTBannerId_320_50));
	}

	public static void setTtBanner320x50Id(String bannerId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTBannerId_320_50", bannerId);
		editor.commit();
	}

	public static void setTtFullScreenId(String fullScreenId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTFullScreenId", fullScreenId);
		editor.commit();
	}

	public static String getTtHalfScreenId() {
		return prefs.getString("TTHalfScreenId", appContext.getResources().getString(R.string.ttadHalfScreenId_calendar));
	}

	public static void setTtHalfScreenId(String halfScreenId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTHalfScreenId", halfScreenId);
		editor.commit();
	}

	public static String getTtNativeExpressId() {
		return prefs.getString("TTNativeExpressId", appContext.getResources().getString(R.string.ttadnativeID_calendar));
	}

	public static void setTtNativeExpressId(String nativeExpressId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTNativeExpressId", nativeExpressId);
		editor.commit();
	}

	public static String getTtSplashId() {
		return prefs.getString("TTSplashId", appContext.getResources().getString(R.string.ttadSplashAd_calendar));
	}

	public static void setTtSplashId(String splashId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TTSplashId", splashId);
		editor.commit();
	}

	/**
	 * False by default, so AdListAdapter uses the NativeExpressADView pool until this is set to
	 * true.
	 */
	public static boolean isUseTtAd() {
		return prefs.getBoolean("useTTAD", false);
	}

	public static void setUseTtAd(boolean useTtAd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useTTAD", useTtAd);
		editor.commit();
	}
}
