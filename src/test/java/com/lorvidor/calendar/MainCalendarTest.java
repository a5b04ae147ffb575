/*
 * Drives the main activity under Robolectric and checks its three tabs, the calendar tab (title,
 * month and week pages, date picker, located-city weather line and the tabs it opens) and the date
 * bounds of the month and week pagers. Tests that need the activity call start(), directly or
 * through calendarTab(). start() builds the activity, drains the main looper and caches the tab
 * host in fields that shownFragment() and the text and visibility helpers read, so those helpers
 * must not run before it. Taps and drags are built as MotionEvents at computed grid positions. A
 * month page's content is read back by drawing it into a bitmap canvas and inspecting the text and
 * circles the canvas shadow recorded.
 */
package com.lorvidor.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvidor.calendar.fragment.NewFirstFragment;
import com.lorvidor.calendar.fragment.NewSecondFragment;
import com.lorvidor.calendar.fragment.NewThird2Fragment;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.MonthCalendarView;
import com.lorvidor.calendar.ui.MonthView;
import com.lorvidor.calendar.ui.MyFragmentTabHost;
import com.lorvidor.calendar.ui.WeekCalendarView;
import com.lorvidor.calendar.ui.WeekView;
import com.lorvidor.calendar.util.LunarDate;
import com.lorvidor.calendar.util.MonthAdapter;
import com.lorvidor.calendar.util.Permissions;
import com.lorvidor.calendar.util.WeekAdapter;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.pomelo.weather.R;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Legacy graphics mode gives the canvas shadow that records drawn text and circles; the lunar-text
 * check and circledDay read those records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainCalendarTest {
    /**
     * The located city saved in the database before the calendar tab starts, and the name the
     * expected weather reply is read under.
     */
    private static final String CITY = "北京";

    /**
     * Set by start(); every helper that looks up views or fragments reads it.
     */
    private MainActivity activity;
    private MyFragmentTabHost host;

    @Before
    public void setUp() {
        TestServer.start();
        System.clearProperty("location.city");
    }

    private void start() {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the work they posted, so the tabs and their fragments exist before the host is looked
        // up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        host = activity.findViewById(R.id.mytabhost);
    }

    private Fragment shownFragment() {
        // Each tab's fragment is found through the host's current tab tag, so this returns the
        // fragment of whichever tab is selected.
        return activity.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
    }

    private NewFirstFragment calendarTab() {
        start();
        // Index 1 is the calendar tab, in the same order the first test checks, which makes the
        // cast below hold.
        activity.selectTab(1);
        shadowOf(getMainLooper()).idle();
        return (NewFirstFragment) shownFragment();
    }

    /**
     * Throws if the fragment has no view yet or the id is absent from it.
     */
    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private int visibility(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility();
    }

    @Test
    public void startShowsThreeTabsThatSwitchAndBackExits() {
        // Tab indicators are found by their tab_title child rather than by position, because they
        // sit inside the host itself in Robolectric.
        start();
        // The tab views (inside the TabWidget; Robolectric's TabHost keeps them in the host itself).
        List<View> views = new ArrayList<>();
        // collect() walks depth first, parent before children, so the indicators come out in tab
        // order.
        collect(host, views);
        List<View> tabs = new ArrayList<>();
        for (View v : views) {
            if (v.getId() == R.id.tab_title) {
                tabs.add((View) v.getParent());
            }
        }
        assertEquals(3, tabs.size());
        String[] names = {"天气", "日历", "黄历"};
        int[] icons = {R.drawable.main_tq_icon, R.drawable.main_wnl_icon, R.drawable.main_hl_icon};
        Class<?>[] fragments = {NewThird2Fragment.class, NewFirstFragment.class, NewSecondFragment.class};
        for (int i = 0; i < 3; i++) {
            View tab = tabs.get(i);
            assertEquals(names[i], ((TextView) tab.findViewById(R.id.tab_title)).getText().toString());
            ImageView icon = tab.findViewById(R.id.iv_user_flow_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Only the first tab carries a badge, today's day of month without padding; the other
            // badges must be empty.
            String badge = i == 0 ? "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) : "";
            assertEquals(badge, ((TextView) tab.findViewById(R.id.tab_mes)).getText().toString());
        }
        Fragment previous = null;
        // The order ends back on tab 0, so the check also covers showing a fragment that already
        // exists. Each step requires the tab just left to be hidden, not removed.
        for (int i : new int[]{0, 1, 2, 0}) {
            host.setCurrentTab(i);
            shadowOf(getMainLooper()).idle();
            Fragment shown = shownFragment();
            assertTrue(fragments[i].isInstance(shown));
            assertTrue(shown.isVisible());
            if (previous != null) {
                assertTrue(previous.isHidden());
            }
            previous = shown;
        }

        // Losing the network is told by the receiver that MainActivity registers.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline; the broadcast then makes
        // the activity's receiver check again.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());

        // Back finishes and ends the process: the exit is caught here.
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so installing this manager and restoring the old one
        // later are not refused. checkExit turns System.exit into an exception the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Reached only if Back returned without trying to exit.
            throw new AssertionError("Back did not exit");
        } catch (SecurityException expected) {
            // The message carries the exit status, so this asserts the process would end with
            // status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored before the next assertion, so a failure here cannot leave exits blocked for
            // later tests.
            System.setSecurityManager(old);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calendarTabPicksDaysAndShowsTheLocatedCityWeather() throws Exception {
        // The row is stored before the calendar tab is built; isLocation 1 marks it as the located
        // city.
        CityDao dao = new CityDao(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("name", CITY);
        values.put("postID", "101010100");
        values.put("isLocation", 1);
        dao.insert(values);
        dao.close();

        NewFirstFragment f = calendarTab();
        Calendar today = Calendar.getInstance();
        // Year, month and day joined by dots without padding; Calendar.MONTH counts from 0, so 1
        // is added. For example, 5 March 2024 becomes 2024.3.5.
        String todayTitle = today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + "."
                + today.get(Calendar.DAY_OF_MONTH);
        assertEquals(todayTitle, text(f, R.id.tvTitleDate));
        assertEquals(View.GONE, visibility(f, R.id.btTitleToday));

        // The current month, each day with its lunar text.
        MonthCalendarView months = f.getView().findViewById(R.id.mcvCalendar);
        MonthView month = shownMonth(months);
        assertEquals(LocalDate.now().withDayOfMonth(1), month.getStartDate());
        assertTrue(month.getWidth() > 0 && month.getHeight() > 0);
        // The bitmap matches the page's laid-out size. Drawing onto it lets the shadow record
        // every drawText call as a text event.
        Canvas canvas = new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888));
        month.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        int plain = 0;
        // Looks for a plain day, searching down from 28 because every month has a 28th. A plain
        // day is one whose lunar day is not the 1st and that has no solar term or lunar or solar
        // festival; its cell must show the Chinese lunar day name. The loop stops at the first
        // match because plain is then non-zero.
        for (int d = 28; d >= 1 && plain == 0; d--) {
            Solar solar = Solar.fromYmd(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, d);
            Lunar lunar = solar.getLunar();
            if (lunar.getDay() > 1 && lunar.getJieQi().isEmpty() && lunar.getFestivals().isEmpty()
                    && solar.getFestivals().isEmpty()) {
                plain = d;
                assertTrue(texts.contains(lunar.getDayInChinese()));
            }
        }
        // The same cell must also show the solar day number.
        assertTrue(plain > 0 && texts.contains("" + plain));

        // Tapping another day: its date, lunar text and day difference in the title, Today shown.
        int day = today.get(Calendar.DAY_OF_MONTH) <= 15 ? today.get(Calendar.DAY_OF_MONTH) + 3
                : today.get(Calendar.DAY_OF_MONTH) - 3;
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The grid starts on Sunday, and DAY_OF_WEEK is 1 for Sunday, so the 1st sits in cell
        // DAY_OF_WEEK−1. If the 1st is a Wednesday (4), day 17 is cell 16+3 = 19.
        int cell = day - 1 + first.get(Calendar.DAY_OF_WEEK) - 1;
        // Centre of the cell in a grid of 7 columns and 6 rows. Cell 19 is row 2, column 5, so x =
        // 5.5·w/7 and y = 2.5·h/6.
        float x = (cell % 7 + 0.5f) * month.getWidth() / 7, y = (cell / 7 + 0.5f) * month.getHeight() / 6;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, count as a tap.
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
        int m1 = today.get(Calendar.MONTH) + 1;
        assertEquals(today.get(Calendar.YEAR) + "." + m1 + "." + day, text(f, R.id.tvTitleDate));
        assertEquals(new LunarDate(today.get(Calendar.YEAR), m1, day).getLunarText(), text(f, R.id.tvTitleDateN));
        assertEquals(day > today.get(Calendar.DAY_OF_MONTH) ? "3天后" : "3天前", text(f, R.id.dayDiff));
        assertEquals(View.VISIBLE, visibility(f, R.id.btTitleToday));
        // The selection circle must move to the tapped day, as read back from the drawing.
        assertEquals(day, circledDay(month));

        // The Today button must restore today's title and hide both itself and the day difference.
        f.getView().findViewById(R.id.btTitleToday).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(todayTitle, text(f, R.id.tvTitleDate));
        assertEquals(View.GONE, visibility(f, R.id.btTitleToday));
        assertEquals(View.GONE, visibility(f, R.id.dayDiff));

        // Swiping to the next month.
        months.setCurrentItem(months.getCurrentItem() + 1, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(LocalDate.now().withDayOfMonth(1).plusMonths(1), shownMonth(months).getStartDate());

        // The lunar date picker: pick the 1st of the shown (current) month and confirm.
        f.getView().findViewById(R.id.llTitleDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), views);
        ListView dayWheel = null;
        View confirm = null;
        // The last ListView found in traversal order is taken as the day wheel; the confirm button
        // is found by its text.
        for (View v : views) {
            if (v instanceof ListView) {
                dayWheel = (ListView) v;
            } else if (v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) {
                confirm = v;
            }
        }
        // Clicking position 0 with no row view picks the wheel's first entry.
        dayWheel.performItemClick(null, 0, 0);
        confirm.performClick();
        shadowOf(getMainLooper()).idle();
        // The confirmed date is in the current month even though the next month was shown before
        // the picker opened.
        assertEquals(today.get(Calendar.YEAR) + "." + m1 + ".1", text(f, R.id.tvTitleDate));
        assertEquals(1, circledDay(shownMonth(months)));

        // Dragging up folds the month into the week of the selected day; dragging down unfolds it.
        WeekCalendarView weeks = f.getView().findViewById(R.id.wcvCalendar);
        // The drag helper moves 400 px over the schedule layout. Upward must hide the month pager
        // and show the week pager; downward must bring the month pager back.
        drag(f.getView().findViewById(R.id.slSchedule), -400);
        assertEquals(View.GONE, months.getVisibility());
        assertEquals(View.VISIBLE, weeks.getVisibility());
        drag(f.getView().findViewById(R.id.slSchedule), 400);
        assertEquals(View.VISIBLE, months.getVisibility());

        // The saved located city and its weather line: the location fix fails (five tries a second
        // apart), so the saved one shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(CITY, text(f, R.id.cityName));
        // The expected line is built from the weather reply kept under TestServer.DATA for the
        // city: the temperature, ℃, a space and the weather type.
        WeatherInfo info = WeatherInfo.parse(new String(Files.readAllBytes(
                new File(TestServer.DATA, "weather.example/weather/" + CITY).toPath()), StandardCharsets.UTF_8));
        String expected = info.getTemperature() + "\u2103 " + info.getWeatherType();
        // The weather line fills in only after real time passes, so this polls up to 100 times 50
        // ms (5 s) and drains the looper each round to run the posted update.
        for (int i = 0; i < 100 && !expected.equals(text(f, R.id.weatherType)); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(expected, text(f, R.id.weatherType));

        // The date panel opens the almanac tab.
        f.getView().findViewById(R.id.calendarLayout).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shownFragment() instanceof NewSecondFragment);

        // The weather line: without the location permission it explains, then opens the permission
        // screen; with it, it opens the weather tab.
        f.getView().findViewById(R.id.weatherLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Permissions.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        f.getView().findViewById(R.id.weatherLayout).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shownFragment() instanceof NewThird2Fragment);
    }

    private static MonthView shownMonth(MonthCalendarView months) {
        // The adapter keeps one MonthView per pager position, so the current item indexes straight
        // into its list.
        return ((MonthAdapter) months.getAdapter()).getMonthViews().get(months.getCurrentItem());
    }

    /** The day of the month page drawn with the selection circle, 0 when none is. */
    private static int circledDay(MonthView month) {
        // The first circle drawn is taken as the selection.
        Canvas canvas = new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888));
        month.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        if (drawn.getCirclePaintHistoryCount() == 0) {
            return 0;
        }
        ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(0);
        // Row = centerY·6/height and column = centerX·7/width, both truncated; the cell index is
        // row·7+column.
        int cell = (int) (circle.centerY * 6 / month.getHeight()) * 7 + (int) (circle.centerX * 7 / month.getWidth());
        // Joda counts Monday as 1 through Sunday as 7, so %7 gives Sunday 0 and matches the
        // Sunday-first grid. A month starting on Wednesday (3) with the circle in cell 19 gives
        // 19−3+1 = 17.
        return cell - month.getStartDate().getDayOfWeek() % 7 + 1;
    }

    /**
     * Pre-order, depth first: each view is added before its children, in child order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // Upward drags start at y 200 and downward ones at 40. With ±400 they end at −200 and 440.
        float x = v.getWidth() / 2f, y = dy < 0 ? 200 : 40;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves in equal steps of dy/10, 10 ms apart, then the up at 120 ms. The idle after
        // them runs whatever the gesture posted.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void dayDifferenceTextAndYearBounds() {
        NewFirstFragment f = calendarTab();
        int[] offsets = {-1, 2};
        String[] expected = {"1天前", "2天后"};
        for (int i = 0; i < offsets.length; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, offsets[i]);
            // onDateSelected takes a zero-based month like Calendar.MONTH. Yesterday must read 1天前
            // and two days ahead 2天后.
            f.onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            assertEquals(expected[i], text(f, R.id.dayDiff));
        }
        String title = text(f, R.id.tvTitleDate);
        // 2101 and 1900 fall outside 1901–2100, so both must be ignored and the title left
        // unchanged; 31 December 2100, the last day in range, is accepted.
        f.onDateSelected(2101, 0, 1);
        f.onDateSelected(1900, 11, 31);
        assertEquals(title, text(f, R.id.tvTitleDate));
        f.onDateSelected(2100, 11, 31);
        assertEquals("2100.12.31", text(f, R.id.tvTitleDate));
    }

    @Test
    public void monthAndWeekPagesSpan1901To2100() {
        MonthCalendarView months = new MonthCalendarView(RuntimeEnvironment.getApplication(), null);
        MonthAdapter monthAdapter = (MonthAdapter) months.getAdapter();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // 200 years × 12 months = 2400 pages: position 0 is January 1901 and 2399 is December
        // 2100.
        assertEquals(2400, monthAdapter.getCount());
        MonthView firstMonth = (MonthView) monthAdapter.instantiateItem(container, 0);
        MonthView lastMonth = (MonthView) monthAdapter.instantiateItem(container, 2399);
        MonthView thisMonth = (MonthView) monthAdapter.instantiateItem(container, monthAdapter.getTodayPosition());
        assertEquals(new LocalDate(1901, 1, 1), firstMonth.getStartDate());
        assertEquals(new LocalDate(2100, 12, 1), lastMonth.getStartDate());
        LocalDate today = LocalDate.now();
        assertEquals(today.withDayOfMonth(1), thisMonth.getStartDate());
        // The month argument is zero-based here too, so 1 selects February; 29 February exists
        // because 2000 is a leap year.
        months.selectDate(2000, 1, 29);
        assertEquals(new LocalDate(2000, 2, 1), ((MonthView) monthAdapter.instantiateItem(container, months.getCurrentItem())).getStartDate());

        WeekCalendarView weeks = new WeekCalendarView(RuntimeEnvironment.getApplication(), null);
        WeekAdapter weekAdapter = (WeekAdapter) weeks.getAdapter();
        // Week pages start on Sunday. The first starts 30 December 1900, the Sunday before Tuesday
        // 1 January 1901. The last starts 26 December 2100, the week holding 31 December 2100.
        // 10435 × 7 = 73045 days separate the two.
        assertEquals(10436, weekAdapter.getCount());
        assertEquals(new LocalDate(1900, 12, 30), ((WeekView) weekAdapter.instantiateItem(container, 0)).getStartDate());
        assertEquals(new LocalDate(2100, 12, 26), ((WeekView) weekAdapter.instantiateItem(container, 10435)).getStartDate());
        LocalDate thisWeek = ((WeekView) weekAdapter.instantiateItem(container, weekAdapter.getTodayPosition())).getStartDate();
        // The week for today must start on or before today and less than 7 days earlier.
        assertTrue(!thisWeek.isAfter(today) && thisWeek.plusDays(7).isAfter(today));
        weeks.selectDate(2000, 1, 29);
        LocalDate leapWeek = ((WeekView) weekAdapter.instantiateItem(container, weeks.getCurrentItem())).getStartDate();
        // 29 February 2000 was a Tuesday, so its week starts on Sunday 27 February.
        assertEquals(new LocalDate(2000, 2, 27), leapWeek);
    }
}
