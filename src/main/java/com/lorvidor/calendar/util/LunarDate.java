package com.lorvidor.calendar.util;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One solar day (1901 - 2100) with its Chinese lunar date; the conversion is done by cn.6tail:lunar.
 */
public class LunarDate {

    /**
     * Indexed by Calendar.DAY_OF_WEEK (1 = Sunday ... 7 = Saturday), two characters each.
     */
    public static final String[] WEEK_NAMES = {"", "周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Entries 1 to 12 are the twelve double hours 子 (23-1 点) to 亥 (21-23 点).
     */
    public static final String[] HOUR_NAMES = {"时辰", "子时", "丑时", "寅时", "卯时", "辰时", "巳时",
            "午时", "未时", "申时", "酉时", "戌时", "亥时"};

    /** The library's lunar day, read by the almanac helpers of CommonUtils. */
    final Lunar lunar;

    /**
     * @param month 1-based month
     */
    public LunarDate(int year, int month, int day) {
        lunar = Solar.fromYmd(year, month, day).getLunar();
    }

    public LunarDate(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The short text shown under a day: a lunar festival, else the solar term, else a solar festival
     * of up to 4 characters, else the month name on the first day of a lunar month (e.g. "闰二月"),
     * else the day (e.g. "初五").
     */
    public String getLunarText() {
        List<String> festivals = lunar.getFestivals();
        if (!festivals.isEmpty()) {
            return festivals.get(0);
        }
        String jieQi = lunar.getJieQi();
        if (jieQi.length() > 0) {
            return jieQi;
        }
        festivals = lunar.getSolar().getFestivals();
        if (!festivals.isEmpty() && festivals.get(0).length() <= 4) {
            return festivals.get(0);
        }
        return lunar.getDay() == 1 ? getMonthText() : lunar.getDayInChinese();
    }

    /**
     * e.g. "农历闰二月初四".
     */
    public String getLunarDateText() {
        return "农历" + getMonthText() + lunar.getDayInChinese();
    }

    /**
     * Year in stems and branches, then the month and the day, e.g. "癸卯年闰二月初四": the last 4
     * characters (5 with 闰) are the lunar month and day.
     */
    public String getChineseDate() {
        return lunar.getYearInGanZhi() + "年" + getMonthText() + lunar.getDayInChinese();
    }

    /**
     * Stems and branches of year, month and day with the zodiac animal, e.g. "癸卯年 乙卯月 癸巳日 【属兔】".
     */
    public String getYearText() {
        return lunar.getYearInGanZhi() + "年 " + lunar.getMonthInGanZhi() + "月 " + lunar.getDayInGanZhi()
                + "日 【属" + lunar.getYearShengXiao() + "】";
    }

    /**
     * The solar day at local midnight.
     */
    public Date getTime() {
        Solar solar = lunar.getSolar();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());
        return c.getTime();
    }

    private String getMonthText() {
        // The library names a leap month with a leading 闰 and months 11 and 12 冬 and 腊.
        return lunar.getMonthInChinese() + "月";
    }
}
