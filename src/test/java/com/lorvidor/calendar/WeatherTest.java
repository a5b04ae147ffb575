/*
 * Exercises the weather tab, the trend screen and the city manager under Robolectric, with weather
 * bodies served from the stub data through TestServer's proxies. Tests seed cities straight into
 * the CityDao table with store(), launch MainActivity and wait with settle(), which advances the
 * main looper in 50 ms steps while background fetches finish on real threads. Pages are found
 * through the ViewPager's fragment tags keyed by postID. The shown temperature, the stored
 * weatherInfo and refreshTime columns, toasts and background resource ids tell a cache from a
 * fetch. tearDown destroys any launched activity and clears the location.city property one test
 * sets.
 */
package com.lorvidor.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvidor.calendar.fragment.NewWeatherFragment;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.ui.RecentWeatherTrendView;
import com.pomelo.weather.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * postIDs of the two stub cities; their stub bodies are filed under the city names instead
     * (see body).
     */
    private static final String BJ = "101010100", SH = "101020100";
    private Application app;
    private CityDao dao;
    /**
     * Set by launchMain and torn down in tearDown; a test that destroys it itself must null it so
     * tearDown does not destroy it twice.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        dao = new CityDao(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("location.city");
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Reads the shipped body directly, so comparing it with the stored weatherInfo checks that a
     * fetch stores the body unchanged.
     */
    private static String body(String city) throws Exception {
        return new String(Files.readAllBytes(new File(TestServer.DATA, "weather.example/weather/" + city).toPath()),
                StandardCharsets.UTF_8);
    }

    /** The stub body of the city with another current temperature, to tell a cache from a fetch. */
    private static String cachedBody(String city, String temperature) throws Exception {
        // Only the first "temperature":"<digits>" is rewritten; for example, if Beijing's body
        // shows 22, cachedBody("北京", "5") makes a cached page show 5℃, and seeing 22℃ proves a
        // fetch happened.
        return body(city).replaceFirst("\"temperature\":\"\\d+\"", "\"temperature\":\"" + temperature + "\"");
    }

    /**
     * A refreshTime of 0 and a null weatherInfo leave the city with nothing cached, so its first
     * show must fetch; every row gets orderIndex 0.
     */
    private void store(String name, String postId, String weather, long refreshTime, int isLocation) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("postID", postId);
        v.put("weatherInfo", weather);
        v.put("refreshTime", refreshTime);
        v.put("isLocation", isLocation);
        v.put("orderIndex", 0);
        dao.insert(v);
    }

    /**
     * Returns the first matching row's value as a string, numeric columns included, so refreshTime
     * is compared as text; the city must already be stored.
     */
    private String column(String postId, String column) {
        Cursor c = dao.queryCities(new String[]{column}, "postID=?", new String[]{postId}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** Runs the main looper (with its delays) until the condition holds; background tasks run meanwhile. */
    private static void settle(BooleanSupplier done) {
        // Up to 400 rounds of 50 ms looper time (20 s simulated) with a 10 ms real sleep each, so
        // background threads get wall time to finish; the check runs after each round.
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The latest toast is reported because a failed fetch usually says why there.
        fail("timed out; toast " + toast());
    }

    private MainActivity launchMain() {
        // setup() takes the activity through create, start and resume, and the idle runs what
        // those posted.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return main.get();
    }

    private NewWeatherFragment page(String postId) {
        // The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<item id> form with
        // the postID as item id; the result is null until that page's fragment exists.
        return (NewWeatherFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + postId);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Temperature shown by the city's page, null before its page has weather. */
    private String temperature(String postId) {
        NewWeatherFragment f = page(postId);
        if (f == null || f.getView() == null) {
            return null;
        }
        String t = text(f.getView(), R.id.temperature);
        // An empty field counts as no weather yet, so settle keeps waiting rather than matching a
        // blank page.
        return t.isEmpty() ? null : t;
    }

    private void showsTemperature(String postId, String expected) {
        settle(() -> expected.equals(temperature(postId)));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private static int resId(View v) {
        // Compares backgrounds by the resource id their drawable was created from, so asserts can
        // name mipmaps directly.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private ImageView dot(MainActivity a, int i) {
        TabLayout tabs = a.findViewById(R.id.indicator);
        // Each tab's custom view holds the dot image; the index is the page index.
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.imageview);
    }

    @Test
    public void weatherTabShowsAPagePerCityWithItsWeather() {
        // Neither city has a cache, so each page must fetch: Beijing at launch, Shanghai only once
        // it is swiped to.
        store("北京", BJ, null, 0, 0);
        store("上海", SH, null, 0, 0);
        MainActivity a = launchMain();
        showsTemperature(BJ, "22℃");
        View bj = page(BJ).getView();
        assertEquals("空气优", text(bj, R.id.airQuality));
        assertEquals("最高25℃ 最低14℃", text(bj, R.id.highLow));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("北京", text(a.findViewById(R.id.root), R.id.cityName));
        assertEquals(R.mipmap.big_bg_sunny2, resId(a.findViewById(R.id.bigBackground)));

        // the list: 3-day card, ad slot, details
        ListView list = bj.findViewById(R.id.drag_list);
        // A null convertView makes the adapter build a fresh row for the position instead of
        // reusing one.
        View card = list.getAdapter().getView(1, null, list);
        assertEquals("今天", text(card.findViewById(R.id.day1), R.id.dayDes));
        assertEquals("晴", text(card.findViewById(R.id.day1), R.id.weatherTypeText));
        assertEquals("20℃/10℃", text(card.findViewById(R.id.day2), R.id.highLow));
        assertEquals("多云", text(card.findViewById(R.id.day3), R.id.weatherTypeText));
        card.performClick(); // the card opens the city's trend
        // Consumes the next started activity, so the trend intent must be the first one started
        // since launch.
        Intent toTrend = shadowOf(a).getNextStartedActivity();
        assertEquals(BJ, toTrend.getStringExtra("postID"));
        assertEquals(0, toTrend.getIntExtra("pageType", -1));
        View details = list.getAdapter().getView(3, null, list);
        assertEquals("3级", text(details, R.id.detailWind));
        assertEquals("45 优", text(details, R.id.detailAqi));
        assertEquals("01日星期三", text(details, R.id.detailDate)); // the service's date ends with the weekday

        // no-location dots follow the page, and the other city's page fetches once it shows
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        showsTemperature(SH, "18℃");
        assertEquals("上海", text(a.findViewById(R.id.root), R.id.cityName));
        assertEquals(R.mipmap.ic_dot_unselected, resId(dot(a, 0)));
        assertEquals(R.mipmap.ic_dot_selected, resId(dot(a, 1)));
        assertEquals("空气轻度污染", text(page(SH).getView(), R.id.airQuality));
        assertNull(toast()); // the page had nothing to show while hidden, and said nothing
        assertEquals(R.mipmap.big_bg_light_rain2, resId(a.findViewById(R.id.bigBackground)));

        // the privacy entry opens the policy dialog, which "好的" closes
        a.findViewById(R.id.yxzc_tv).performClick();
        // The latest dialog is the one the click just showed.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals("用户协议和隐私政策", text(privacy.getWindow().getDecorView(), R.id.tv_title));
        privacy.findViewById(R.id.tv_cancle).performClick();
        assertTrue(!privacy.isShowing());
    }

    @Test
    public void aLocatedCityStillShowsItsWeatherAfterComingBackFromTheTrendScreen() {
        // Set before launch so this run's location lookup sees it; tearDown clears it for the
        // other tests.
        System.setProperty("location.city", "北京市");
        MainActivity a = launchMain();
        // Confirms every showing dialog that has a confirm button, leaving the update offer alone
        // because it has none.
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the explanation, beside the update offer
            if (d.isShowing() && d.findViewById(R.id.dialog_confirm) != null) {
                d.findViewById(R.id.dialog_confirm).performClick();
            }
        }
        // The activity started for a result is answered with RESULT_OK while paused, then resumed,
        // as when the user comes back from it.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        main.pause();
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        main.resume();
        showsTemperature(BJ, "22℃");

        ListView list = page(BJ).getView().findViewById(R.id.drag_list);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(RecentWeatherTrendActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop();
        // Restart, start and resume without recreation, as on a real return; the page must still
        // show its weather and raise no toast.
        main.restart().start().resume(); // Back from the trend screen
        showsTemperature(BJ, "22℃");
        assertNull(toast());
    }

    @Test
    public void aPageFetchesOnItsFirstShowOverAFreshCacheAndOnPullToRefreshStoresTheBody() throws Exception {
        // A cache only a minute old with temperature 5: the first show still fetches, so 22℃ must
        // appear.
        store("北京", BJ, cachedBody("北京", "5"), System.currentTimeMillis() - 60 * 1000, 0);
        long before = System.currentTimeMillis();
        launchMain();
        showsTemperature(BJ, "22℃");
        assertEquals(body("北京"), column(BJ, "weatherInfo"));
        // The fetch stamps refreshTime no earlier than launch, and pubTime gets the same value.
        assertTrue(Long.parseLong(column(BJ, "refreshTime")) >= before);
        assertEquals(column(BJ, "refreshTime"), column(BJ, "pubTime"));

        ContentValues v = new ContentValues();
        v.put("weatherInfo", "old");
        // Overwriting weatherInfo lets settle detect the pull-to-refresh by the stored body
        // changing back.
        dao.update(v, "postID=?", new String[]{BJ});
        page(BJ).onRefresh();
        String fetched = body("北京");
        settle(() -> fetched.equals(column(BJ, "weatherInfo")));
    }

    @Test
    public void cityTheServiceDoesNotKnowShowsTheFailureToast() {
        // No stub body exists under this city's name, so its fetch fails.
        store("海淀", "101010200", null, 0, 0);
        launchMain();
        settle(() -> "刷新失败...".equals(toast()));
        // a failed fetch stamps nothing, so the next show asks again
        assertEquals("0", column("101010200", "refreshTime"));
        // the spinner of the failed refresh goes away a second after the result
        SwipeRefreshLayout spinner = page("101010200").getView().findViewById(R.id.swiperefresh);
        assertTrue(spinner.isRefreshing());
        // 1100 ms covers the one-second delay with 100 ms to spare.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(!spinner.isRefreshing());
    }

    @Test
    public void locationDotAndCityNameFollowThePage() throws Exception {
        long fresh = System.currentTimeMillis();
        // Both rows are fresh and Beijing is the located one; though Shanghai was stored first,
        // the asserts below expect Beijing's page at index 0 with the location dot.
        store("上海", SH, body("上海"), fresh, 0);
        store("北京", BJ, body("北京"), fresh, 1);
        MainActivity a = launchMain();
        showsTemperature(BJ, "22℃");
        View root = a.findViewById(R.id.root);
        assertEquals("北京", text(root, R.id.cityName));
        assertEquals(R.mipmap.ic_location, resId(dot(a, 0)));

        ViewPager pager = a.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("上海", text(root, R.id.cityName));
        assertEquals(R.mipmap.ic_dot_selected, resId(dot(a, 1)));
        // Away from its page the location dot is tinted t5; back on it, black.
        assertEquals(a.getColor(R.color.t5), dot(a, 0).getBackgroundTintList().getDefaultColor());

        pager.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("北京", text(root, R.id.cityName));
        assertEquals(R.mipmap.ic_dot_unselected, resId(dot(a, 1)));
        assertEquals(a.getColor(R.color.black), dot(a, 0).getBackgroundTintList().getDefaultColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text, so column widths follow their text
    public void trendScreenDrawsFifteenColumnsFromTheStoredWeather() throws Exception {
        // today's long wind text makes its column wider than the others
        store("北京", BJ, body("北京").replaceFirst("\"3级\"", "\"东北风转西南风 3-4级\""), System.currentTimeMillis(), 0);
        Intent intent = new Intent(app, RecentWeatherTrendActivity.class)
                .putExtra("postID", BJ).putExtra("pageType", 0);
        RecentWeatherTrendActivity a = Robolectric.buildActivity(RecentWeatherTrendActivity.class, intent).setup().get();
        RecentWeatherTrendView trend = a.findViewById(R.id.trendView);
        // 15 columns: yesterday at index 0, today at 1, then forecast[0] to forecast[12] at 2 to
        // 14, so index 14 is forecast[12].
        assertEquals(15, trend.getChildCount());
        assertEquals("北京", text(a.getWindow().getDecorView(), R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.add).getVisibility());
        assertEquals("多云", text(trend.getChildAt(0), R.id.weatherTypeText)); // yesterday
        assertEquals("晴", text(trend.getChildAt(1), R.id.weatherTypeText)); // today
        assertEquals("周二", text(trend.getChildAt(14), R.id.dayDes)); // forecast[12], 14 May
        assertEquals("大雨", text(trend.getChildAt(13), R.id.weatherTypeText));

        // Unspecified width lets the view take the width its columns need; the height is fixed at
        // 800 for the bitmap below.
        trend.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        trend.layout(0, 0, trend.getMeasuredWidth(), 800);
        List<float[]> lineEnds = new ArrayList<>();
        List<float[]> dots = new ArrayList<>();
        // The overriding canvas records the end point of each line and the centre of each dot
        // instead of drawing them.
        trend.draw(new Canvas(Bitmap.createBitmap(trend.getMeasuredWidth(), 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lineEnds.add(new float[] { stopX, stopY });
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(new float[] { cx, cy });
            }
        });
        assertTrue(trend.getChildAt(1).getWidth() > trend.getChildAt(0).getWidth());
        // 15 columns give 14 gaps, each with a high and a low line: 14 × 2 = 28.
        assertEquals(28, lineEnds.size()); // a high and a low line from each column to the next
        for (float[] end : lineEnds) { // each line ends on a dot of the next column
            // A line end matches a dot when both coordinates agree within 0.01.
            assertTrue(dots.stream().anyMatch(d -> Math.abs(d[0] - end[0]) < 0.01f && Math.abs(d[1] - end[1]) < 0.01f));
        }
    }

    @Test
    public void addingFromTheTrendScreenBringsTheWeatherTabBackOnThatCity() throws Exception {
        store("北京", BJ, body("北京"), System.currentTimeMillis(), 0);
        Intent intent = new Intent(app, RecentWeatherTrendActivity.class)
                .putExtra("postID", SH).putExtra("name", "上海").putExtra("pageType", 1);
        RecentWeatherTrendActivity trend = Robolectric.buildActivity(RecentWeatherTrendActivity.class, intent).setup().get();
        RecentWeatherTrendView chart = trend.findViewById(R.id.trendView);
        // The chart fills once the background fetch for Shanghai arrives, so it is awaited instead
        // of checked at once.
        settle(() -> chart.getChildCount() == 15);
        assertEquals("小雨", text(chart.getChildAt(1), R.id.weatherTypeText));
        trend.findViewById(R.id.add).performClick();
        // Adding answers with result code 1 and the new postID, and stores the city row.
        assertEquals(1, shadowOf(trend).getResultCode());
        Intent result = shadowOf(trend).getResultIntent();
        assertEquals(SH, result.getStringExtra("postId"));
        assertEquals("上海", column(SH, "name"));

        // the city manager hands the result on to the weather tab
        NewManagerCityActivity manager = Robolectric.buildActivity(NewManagerCityActivity.class).setup().get();
        manager.findViewById(R.id.searchLayout).performClick();
        // The manager's search screen is answered with the trend screen's result; the manager
        // passes result code 1 on and finishes.
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivityForResult().intent, 1, result);
        assertEquals(1, shadowOf(manager).getResultCode());
        assertTrue(manager.isFinishing());

        MainActivity a = launchMain();
        assertEquals("北京", text(a.findViewById(R.id.root), R.id.cityName));
        a.findViewById(R.id.addImg).performClick();
        Intent toManager = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(NewManagerCityActivity.class.getName(), toManager.getComponent().getClassName());
        // The manager's result reaches the weather tab while it is resumed; the pause and resume
        // after it let the activity act on it as on a device.
        shadowOf(a).receiveResult(toManager, 1,
                shadowOf(manager).getResultIntent());
        main.pause().resume();
        shadowOf(getMainLooper()).idle();
        // Shanghai is the second page after Beijing, and the tab lands on it and fetches its
        // weather.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("上海", text(a.findViewById(R.id.root), R.id.cityName));
        showsTemperature(SH, "18℃");
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all, i.e. offline.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void laterShowsRefetchOnlyAnHourOldCacheOnWifiAndOfflineTheFirstShowFallsBackToTheCache() throws Exception {
        // Per round: offline shows the cache (5℃) and never refetches; mobile fetches on first
        // show (22℃) but not for an hour-old cache; only wifi refetches it.
        int[] types = {-1, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        String[] firstShown = {"5℃", "22℃", "22℃"};
        boolean[] refetched = {false, false, true};
        for (int i = 0; i < types.length; i++) {
            network(types[i]);
            // Each round starts from an empty table with a just-stamped cache.
            dao.delete(null, null);
            store("北京", BJ, cachedBody("北京", "5"), System.currentTimeMillis(), 0);
            launchMain();
            showsTemperature(BJ, firstShown[i]);
            SwipeRefreshLayout spinner = page(BJ).getView().findViewById(R.id.swiperefresh);
            settle(() -> !spinner.isRefreshing());

            ContentValues v = new ContentValues();
            // Backdates the refresh by exactly one hour, the age the later-show rule is tested
            // against.
            v.put("refreshTime", System.currentTimeMillis() - 60 * 60 * 1000);
            dao.update(v, "postID=?", new String[]{BJ});
            page(BJ).setUserVisibleHint(false); // swiped away and back an hour later
            page(BJ).setUserVisibleHint(true);
            // 600 ms of looper time gives any delayed refresh time to start its spinner before it
            // is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(refetched[i], spinner.isRefreshing());
            // Each round destroys its activity and clears main, so the next round and tearDown
            // start without it.
            main.pause().stop().destroy();
            main = null;
        }
    }

    @Test
    public void anUnreadableCacheOfflineFailsTheRefreshWithResultIllegal() {
        network(-1);
        // Offline with a cache that does not parse: the refresh fails with the resultIllegal toast
        // and the page shows no temperature.
        store("北京", BJ, "not json", System.currentTimeMillis(), 0);
        launchMain();
        settle(() -> "刷新失败...resultIllegal".equals(toast()));
        assertNull(temperature(BJ));
    }
}
