/*
 * These Robolectric tests start MainActivity against the stub server and switch to the almanac
 * tab. They compare every field the fragment shows with values computed directly from the Lunar,
 * Solar and NineStar classes for the same day. Dates are chosen through the fragment's own picker
 * dialog, whose wheels and buttons are found by walking the dialog's view tree. The fragment is
 * looked up by the tab host's current tag only after the looper has idled, because the tab switch
 * commits it asynchronously.
 */
package com.lorvidor.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvidor.calendar.fragment.NewSecondFragment;
import com.lorvidor.calendar.ui.MyFragmentTabHost;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.NineStar;
import com.nlf.calendar.Solar;
import com.pomelo.weather.R;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The almanac tab: every value is checked against cn.6tail:lunar's answer for the day. */
@RunWith(RobolectricTestRunner.class)
public class AlmanacTest {
    /**
     * The twelve double-hour cells in display order, starting at 子, so cell i matches
     * l.getTimes().get(i) and the i-th earthly branch.
     */
    private static final int[] HOUR_CELLS = {R.id.layout0, R.id.layout1, R.id.layout2, R.id.layout3,
            R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7, R.id.layout8, R.id.layout9,
            R.id.layout10, R.id.layout11};

    private NewSecondFragment f;

    @Before
    public void setUp() {
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling before selecting the tab lets MainActivity's posted start-up work run first;
        // idling again afterwards lets the tab switch attach its fragment.
        shadowOf(getMainLooper()).idle();
        activity.selectTab(2);
        shadowOf(getMainLooper()).idle();
        MyFragmentTabHost host = activity.findViewById(R.id.mytabhost);
        f = (NewSecondFragment) activity.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
    }

    @Test
    public void todayShowsTheLibrarysAlmanac() {
        Calendar today = Calendar.getInstance();
        assertShows(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        // The day-difference label is hidden while the shown date is today.
        assertEquals(View.GONE, f.getView().findViewById(R.id.dayDiff).getVisibility());
    }

    @Test
    public void pickedDatesShowTheLibrarysAlmanac() {
        pick(2023, 3, 25);
        assertEquals("闰二月初四", text(R.id.tv_date)); // leap month: the 闰 is kept
        assertShows(2023, 3, 25);
        // Leaving today shows the back-to-today button. The difference label reads N天前 for a past
        // date, with N counted by Joda-Time from the real current date, so the expectation moves
        // with the clock.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btTitleToday).getVisibility());
        assertEquals(Days.daysBetween(new LocalDate(2023, 3, 25), LocalDate.now()).getDays() + "天前", text(R.id.dayDiff));
    }

    @Test
    public void dayStepsWrapAtTheYearBounds() {
        // 2100-12-31 is the last day of the range. Stepping forward wraps to 1901-01-01, and
        // stepping back from there wraps to 2100-12-31, so both ends are checked.
        pick(2100, 12, 31);
        f.getView().findViewById(R.id.img_next_date).performClick();
        assertShows(1901, 1, 1);
        f.getView().findViewById(R.id.img_pre_date).performClick();
        assertShows(2100, 12, 31);
        f.getView().findViewById(R.id.img_pre_date).performClick();
        // Inside the range, a step back moves by exactly one day; only the title is checked here.
        assertEquals("2100年12月30日", text(R.id.tvTitleDate));
    }

    @Test
    public void onlyTodaysCurrentHourIsRedAndTheWeekSpanCoversTheWeekNumber() {
        // Maps the clock hour to a double-hour index. 子 spans 23:00 to 00:59, so (h+1)/2%12 gives,
        // for example, 23→12→0, 0→0, 1→1 and 14→7 (未).
        int now = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) / 2 % 12;
        for (int i = 0; i < 12; i++) {
            TextView top = f.getView().findViewById(HOUR_CELLS[i]).findViewById(R.id.tv_top);
            assertEquals(i == now ? Color.RED : Color.DKGRAY, top.getCurrentTextColor());
        }
        // On any day other than today no hour is current, so every cell stays dark gray.
        pick(2024, 2, 10);
        for (int id : HOUR_CELLS) {
            TextView top = f.getView().findViewById(id).findViewById(R.id.tv_top);
            assertEquals(Color.DKGRAY, top.getCurrentTextColor());
        }
        // 2024-02-10 is a Saturday. The red span starts at index 3, right after "周六 ", and runs to
        // the end of the text, so it covers the whole 第N周 part.
        Spanned week = (Spanned) ((TextView) f.getView().findViewById(R.id.tv_year_date)).getText();
        ForegroundColorSpan[] spans = week.getSpans(0, week.length(), ForegroundColorSpan.class);
        assertEquals("周六 第", week.subSequence(0, 4).toString());
        assertEquals(3, week.getSpanStart(spans[0]));
        assertEquals(week.length(), week.getSpanEnd(spans[0]));
    }

    @Test
    public void pickerBackToTodayAndOutOfRangeYearsLeaveTheTitle() {
        pick(2023, 3, 25);
        // A year past the supported range is ignored, so the title keeps the date picked before.
        f.setDate(2101, 0, 1, false);
        assertEquals("2023年3月25日", text(R.id.tvTitleDate));
        Dialog picker = openPicker();
        // The picker's back-to-today button both closes the dialog and moves the page to today.
        find(picker, "回到今天").performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(picker.isShowing());
        Calendar today = Calendar.getInstance();
        assertShows(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    /** Picks the date on the picker's year, month and day wheels and confirms it. */
    private void pick(int year, int month, int day) {
        // The first three ListViews in tree order are taken as the year, month and day wheels.
        // Positions are offsets from minYear, month 1 and day 1; for example, 2023-03-25 clicks
        // positions 2023-minYear, 2 and 24.
        Dialog picker = openPicker();
        List<ListView> wheels = new ArrayList<>();
        for (View v : views(picker.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof ListView) {
                wheels.add((ListView) v);
            }
        }
        wheels.get(0).performItemClick(null, year - NewSecondFragment.minYear, 0);
        wheels.get(1).performItemClick(null, month - 1, 0);
        wheels.get(2).performItemClick(null, day - 1, 0);
        // Each wheel change is written into the picker's title by the fragment's wheel listener.
        assertNotNull(find(picker, String.format("%d-%02d-%02d", year, month, day)));
        // Confirming applies the date, and the idle lets the fragment redraw before the assertions
        // run.
        find(picker, "确定").performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Tapping the title date opens the picker, and ShadowDialog returns the most recently shown
     * dialog, which is that picker.
     */
    private Dialog openPicker() {
        f.getView().findViewById(R.id.llTitleDate).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Recomputes each almanac field for y-m-d from the Lunar class and the JDK calendar and
     * compares it with the visible text, so any change to a label's format must be mirrored here.
     */
    private void assertShows(int y, int m, int d) {
        Lunar l = Solar.fromYmd(y, m, d).getLunar();
        assertEquals(y + "年" + m + "月" + d + "日", text(R.id.tvTitleDate));
        assertEquals(l.getMonthInChinese() + "月" + l.getDayInChinese(), text(R.id.tv_date));
        // clear() drops the time fields so that DAY_OF_WEEK and WEEK_OF_YEAR depend only on the
        // date. WEEK_OF_YEAR follows the default locale's rules for the first day of the week.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the string from 日; for
        // example, Saturday (7) picks 六.
        assertEquals("周" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1) + " 第"
                + c.get(Calendar.WEEK_OF_YEAR) + "周", text(R.id.tv_year_date));
        assertEquals(l.getYearInGanZhi() + "年 " + l.getMonthInGanZhi() + "月 " + l.getDayInGanZhi() + "日 【属"
                + l.getYearShengXiao() + "】", text(R.id.tv_year));
        assertEquals(TextUtils.join(" ", l.getDayYi()), text(R.id.tx_yi));
        assertEquals(TextUtils.join(" ", l.getDayJi()), text(R.id.tx_ji));
        assertEquals(l.getDayPositionCaiDesc(), text(R.id.tv_dirct_cai));
        assertEquals(l.getDayPositionXiDesc(), text(R.id.tv_dirct_xi));
        assertEquals(l.getDayPositionFuDesc(), text(R.id.tv_dirct_fu));
        // 生门 goes with the 八白 star (index 7) on the day's flying-star chart (day star in palace 5).
        for (int palace = 1; palace <= 9; palace++) {
            // Palace p holds star (dayIndex + p - 5) mod 9, and the +9 keeps the sum non-negative.
            // For example, with day index 2 the index-7 star sits in palace 1, so the description
            // of NineStar.fromIndex(0) is expected.
            if ((l.getDayNineStar().getIndex() + palace - 5 + 9) % 9 == 7) {
                assertEquals(NineStar.fromIndex(palace - 1).getPositionDesc(), text(R.id.tv_dirct_sheng));
            }
        }
        assertEquals(l.getDayNaYin(), text(R.id.tx_wuxing));
        assertEquals("冲" + l.getDayChongDesc() + " 煞" + l.getDaySha(), text(R.id.tx_chongsha));
        assertEquals(l.getDayTianShen() + "(" + l.getDayTianShenType() + ")", text(R.id.tx_zhishen));
        assertEquals(l.getZhiXing() + "日", text(R.id.tx_shieshen));
        assertEquals(l.getPengZuGan() + " " + l.getPengZuZhi(), text(R.id.tx_pengzu));
        assertEquals(TextUtils.join(" ", l.getDayJiShen()), text(R.id.tx_jishen));
        assertEquals(TextUtils.join(" ", l.getDayXiongSha()), text(R.id.tx_xiongshen));
        assertEquals(l.getDayPositionTai(), text(R.id.tx_taishen));
        assertEquals(l.getXiu() + l.getZheng() + l.getAnimal() + "(" + l.getXiuLuck() + ")", text(R.id.tx_xingxiu));
        // Cell i shows the i-th branch plus 时 on top and that double hour's luck below, which
        // relies on getTimes() listing the hours in branch order from 子.
        for (int i = 0; i < 12; i++) {
            View cell = f.getView().findViewById(HOUR_CELLS[i]);
            assertEquals("子丑寅卯辰巳午未申酉戌亥".charAt(i) + "时", ((TextView) cell.findViewById(R.id.tv_top)).getText().toString());
            assertEquals(l.getTimes().get(i).getTianShenLuck(), ((TextView) cell.findViewById(R.id.tv_bottom)).getText().toString());
        }
    }

    private String text(int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the first view, in depth-first order, whose text equals the string exactly. It
     * returns null otherwise, and a performClick that follows would then throw.
     */
    private static View find(Dialog dialog, String text) {
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    /**
     * A pre-order depth-first walk that appends every view, so parents come before their children
     * and the wheels appear in layout order.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
