/*
 * Maps weather data to display text and resource ids. AQI values become level labels and badge
 * drawables, Chinese weather descriptions become icons and backgrounds, and temperature strings
 * become short labels. It also builds today's date text with a weekday. The weather lookups look
 * for substrings in a fixed order and return the first match, so the order of the checks decides
 * the result for mixed descriptions. Resource lookups return -1 when there is no data or no match,
 * and AQI and temperature text falls back to --.
 */
package com.lorvidor.calendar.util;

import com.lorvidor.calendar.model.WeatherInfo;
import com.pomelo.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherUtil{

    /**
     * Truncates the AQI toward zero before comparing, so "50.9" becomes 50 and falls in the first
     * band. Each band includes its upper bound of 50, 100, 150, 200 or 300. A null or non-numeric
     * AQI makes Double.parseDouble throw, which yields --.
     */
    public static String getAirQualityLevel(WeatherInfo weatherInfo) {
        if(weatherInfo == null){
            return "--";
        }
        int value = 0;
        try{
            value = (int) Double.parseDouble(weatherInfo.getAqi());
        }catch (Exception e){
            return  "--";
        }
        if (value <= 50) {
            return "优";
        } else if (value <= 100) {
            return "良";
        } else if (value <= 150) {
            return "轻度污染";
        } else if (value <= 200) {
            return "中度污染";
        } else if (value <= 300) {
            return "重度污染";
        } else {
            return "严重污染";
        }
    }

    /**
     * Uses the same truncation as getAirQualityLevel but only three drawables: up to 50, up to
     * 100, and everything above. It returns -1 when the AQI is missing or cannot be parsed.
     */
    public static int getAirQualityIconRes(WeatherInfo weatherInfo){
        if(weatherInfo == null){
            return  -1;
        }
        int value = 0;
        try{
            value = (int) Double.parseDouble(weatherInfo.getAqi());
        }catch (Exception e){
            return -1;
        }
        if (value <= 50) {
            return R.drawable.bg_air_quality_good;
        } else if (value <= 100) {
            return R.drawable.bg_air_quality_not_bad;
        } else {
            return R.drawable.bg_air_quality_bad;
        }
    }

    /**
     * A three-level form of getAirQualityLevel with the same cutoffs at 50 and 100, so 101 and 400
     * both return 差.
     */
    public static String getAirQualityLevelSimple(WeatherInfo weatherInfo) {
        if(weatherInfo == null){
            return "--";
        }
        int value = 0;
        try{
            value = (int) Double.parseDouble(weatherInfo.getAqi());
        }catch (Exception e){
            return  "--";
        }
        if (value <= 50) {
            return "优";
        } else if (value <= 100) {
            return "良";
        } else {
            return "差";
        }
    }

    /**
     * Null or empty input returns -1 here, because getBigBgResByWeather does not check for null.
     */
    public static int getBigBackgroundRes(String weather) {
        if(weather == null || weather.isEmpty()){
            return -1;
        }
        return getBigBgResByWeather(weather);
    }

    /**
     * The first substring found wins. "晴转多云" and "多云转晴" both contain 晴 and map to the sunny icon,
     * since 晴 is checked before 多云. "中到大雨" has no 中雨 substring, so it lands on 大雨.
     */
    public static int getBigWeatherIconRes(String weather) {
        if(weather == null || weather.isEmpty()){
            return -1;
        }
        if (weather.contains("小雨")) {
            return R.mipmap.ic_light_rain_big;
        } else if (weather.contains("中雨")) {
            return R.mipmap.ic_moderate_rain_big;
        } else if (weather.contains("大雨")) {
            return R.mipmap.ic_heavy_rain_big;
        } else if (weather.contains("暴雨")) {
            return R.mipmap.ic_rainstorm_big;
        } else if (weather.contains("冻雨")) {
            return R.mipmap.ic_freezing_rain_big;
        } else if (weather.contains("阵雨")) {
            // A description containing 阵雨, such as 雷阵雨, ends here unless one of the earlier rain
            // terms matched.
            return R.mipmap.ic_shower_big;
        } else if (weather.contains("雨夹雪")) {
            return R.mipmap.ic_sleet_big;
        } else if (weather.contains("小雪")) {
            return R.mipmap.ic_snow_flurries_big;
        } else if (weather.contains("阵雪")) {
            return R.mipmap.ic_snow_flurries_big;
        } else if (weather.contains("中雪")) {
            return R.mipmap.ic_snow_moderate_big;
        } else if (weather.contains("大雪")) {
            return R.mipmap.ic_snow_major_big;
        } else if (weather.contains("暴雪")) {
            return R.mipmap.ic_snow_major_big;
        }  else if (weather.contains("晴")){
            return R.mipmap.ic_sunny_big;
        } else if (weather.contains("多云")) {
            return R.mipmap.ic_cloudy_big;
        } else if (weather.contains("阴")) {
            return R.mipmap.ic_overcast_big;
        } else if (weather.contains("沙")) {
            return R.mipmap.ic_sandstorm_big;
        } else if (weather.contains("浮尘") || weather.contains("雾") || weather.contains("霾")) {
            return R.mipmap.ic_smog_big;
        } else {
            return -1;
        }
    }

    /**
     * Formats today in the device's default time zone and converts each part to a number, which
     * drops leading zeros, so a month of 03 prints as 3. The text is the year, month and day
     * followed by 年, 月 and 日, then a space and the weekday.
     */
    public static String getTodayDateText() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
        String dateStr = sdf.format(date); //格式转换
        String[] split = dateStr.split("-");
        int year = Integer.valueOf(split[0]);
        int month = Integer.valueOf(split[1]);
        int day = Integer.valueOf(split[2]);
        return year+"年"+month+"月"+day+"日 " + weekdayName(year,month,day);
    }

    /**
     * Removes the 高温 and 低温 prefixes and every .0, and puts -- for null or empty input. For
     * example, "高温 28.0" and "低温 18.0" give "最高28 最低18".
     */
    public static String formatTempRange(String highText, String lowText) {
        StringBuilder sb = new StringBuilder();
        sb.append("最高");
        if (highText == null || highText.isEmpty()) {
            sb.append("--");
        } else {
            sb.append(highText.replace("高温 ", "").replace(".0", ""));
        }
        sb.append(" 最低");
        if (lowText == null || lowText.isEmpty()) {
            sb.append("--");
        } else {
            sb.append(lowText.replace("低温 ", "").replace(".0", ""));
        }
        return sb.toString();
    }

    /**
     * Cleans the text the same way as formatTempRange but joins it with a slash, so "高温 28.0" and
     * null give "28/--".
     */
    public static String formatTempSlash(String highText, String lowText) {
        StringBuilder sb = new StringBuilder();
        if (highText == null || highText.isEmpty()) {
            sb.append("--");
        } else {
            sb.append(highText.replace("高温 ", "").replace(".0", ""));
        }
        sb.append("/");
        if (lowText == null || lowText.isEmpty()) {
            sb.append("--");
        } else {
            sb.append(lowText.replace("低温 ", "").replace(".0", ""));
        }
        return sb.toString();
    }

    /**
     * Uses the same substring order and matches as getBigWeatherIconRes but returns background
     * images. The caller must pass a non-null string.
     */
    private static int getBigBgResByWeather(String weather) {
        int id = -1;
        if (weather.contains("小雨")) {
            id = R.mipmap.big_bg_light_rain2;
        } else if (weather.contains("中雨")) {
            id = R.mipmap.big_bg_moderate_rain2;
        } else if (weather.contains("大雨")) {
            id = R.mipmap.big_bg_heavy_rain2;
        } else if (weather.contains("暴雨")) {
            id = R.mipmap.big_bg_rainstorm2;
        } else if (weather.contains("冻雨")) {
            id = R.mipmap.big_bg_freezing_rain2;
        } else if (weather.contains("阵雨")) {
            id = R.mipmap.big_bg_shower2;
        } else if (weather.contains("雨夹雪")) {
            id = R.mipmap.big_bg_sleet2;
        } else if (weather.contains("小雪")) {
            id = R.mipmap.big_bg_snow_flurries2;
        } else if (weather.contains("阵雪")) {
            id = R.mipmap.big_bg_snow_flurries2;
        } else if (weather.contains("中雪")) {
            id = R.mipmap.big_bg_snow_moderate2;
        } else if (weather.contains("大雪")) {
            id = R.mipmap.big_bg_snow_major2;
        } else if (weather.contains("暴雪")) {
            id = R.mipmap.big_bg_snow_major2;
        } else if (weather.contains("晴")){
            id = R.mipmap.big_bg_sunny2;
        } else if (weather.contains("多云")){
            id = R.mipmap.big_bg_cloudy2;
        } else if (weather.contains("阴")) {
            id = R.mipmap.big_bg_overcast2;
        } else if (weather.contains("沙")){
            id = R.mipmap.big_bg_sandstorm2;
        } else if (weather.contains("浮尘") || weather.contains("雾") || weather.contains("霾")) {
            id = R.mipmap.big_bg_smog2;
        } else {
            id = -1;
        }
        return id;
    }

    private static String weekdayName(int year, int month, int day) {
        // The formula needs January and February counted as months 13 and 14 of the previous year,
        // so that the leap day falls at the end of the counted year.
        if (month == 1 || month == 2) {
            year--;
            month += 12;
        }
        // 基姆拉尔森公式，结果 0 对应周一
        int total = day + month * 2 + (month + 1) * 3 / 5 + year + year / 4 - year / 100 + year / 400;
        // For non-negative years total is never negative, so total % 7 is always 0 to 6 and the
        // default branch is not reached.
        switch (total % 7) {
            case 0: return "周一";
            case 1: return "周二";
            case 2: return "周三";
            case 3: return "周四";
            case 4: return "周五";
            case 5: return "周六";
            case 6: return "周日";
            default: return "";
        }
    }

    /**
     * The small-icon counterpart of getBigWeatherIconRes, with the same check order, so mixed
     * descriptions resolve to the same kind of icon.
     */
    public static int getSmallWeatherIconRes(String weather) {
        if(weather == null || weather.isEmpty()){
            return -1;
        }
        int id = -1;
        if (weather.contains("小雨")) {
            id = R.mipmap.ic_light_rain_small;
        } else if (weather.contains("中雨")) {
            id = R.mipmap.ic_moderate_rain_small;
        } else if (weather.contains("大雨")) {
            id = R.mipmap.ic_heavy_rain_small;
        } else if (weather.contains("暴雨")) {
            id = R.mipmap.ic_rainstorm_small;
        } else if (weather.contains("冻雨")) {
            id = R.mipmap.ic_freezing_rain_small;
        } else if (weather.contains("阵雨")) {
            id = R.mipmap.ic_shower_small;
        } else if (weather.contains("雨夹雪")) {
            id = R.mipmap.ic_sleet_small;
        } else if (weather.contains("小雪")) {
            id = R.mipmap.ic_snow_flurries_small;
        } else if (weather.contains("阵雪")) {
            id = R.mipmap.ic_snow_flurries_small;
        } else if (weather.contains("中雪")) {
            id = R.mipmap.ic_snow_modertate_small;
        } else if (weather.contains("大雪")) {
            id = R.mipmap.ic_snow_major_small;
        } else if (weather.contains("暴雪")) {
            id = R.mipmap.ic_snow_major_small;
        } else if (weather.contains("晴")){
            id = R.mipmap.ic_sunny_small;
        } else if (weather.contains("多云")){
            id = R.mipmap.ic_cloudy_small;
        } else if (weather.contains("阴")) {
            id = R.mipmap.ic_overcast_small;
        } else if (weather.contains("沙")){
            id = R.mipmap.ic_sandstorm_small;
        } else if (weather.contains("浮尘") || weather.contains("雾") || weather.contains("霾")) {
            id = R.mipmap.ic_smog_small;
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Uses coarser buckets than the icon lookups. Rain without snow and snow without rain are
     * tested first, so "小雨转晴" gives the rainy background. A mix such as 雨夹雪 fails both tests and,
     * lacking the later terms, returns -1. weather must not be null, because this method has no
     * null check.
     */
    public static int getBgRes(String weather) {
        int id = -1;
        if (weather.contains("雨") && !weather.contains("雪")) {
            id = R.mipmap.bg_rainy;
        } else if (weather.contains("雪") && !weather.contains("雨")) {
            id = R.mipmap.bg_snowy;
        } else if (weather.contains("晴")) {
            id = R.mipmap.bg_sunday;
        } else if (weather.contains("多云") || weather.contains("阴")) {
            id = R.mipmap.bg_cloudy;
        } else if (weather.contains("沙") || weather.contains("浮尘") || weather.contains("雾") || weather.contains("霾")) {
            id = R.mipmap.bg_sandstorm;
        } else {
            id = -1;
        }
        return id;
    }
}
