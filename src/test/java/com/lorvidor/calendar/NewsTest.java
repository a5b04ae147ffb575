/*
 * Checks the news list pages, the web page an item opens, and the switches that decide whether ads
 * are requested, all under Robolectric. setUp starts TestServer and resets AdConfig to ads on with
 * the TT SDK off, so every test starts from the same ad switches and may change them freely.
 * show() hosts one CategoryFragment in a bare FragmentActivity kept in the host field, which later
 * lookups in the same test read. waitUntil() advances the main looper in small steps against a
 * real-time limit, and the Network helper takes the device offline and back.
 */
package com.lorvidor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.ad.CategoryFragment;
import com.lorvidor.calendar.ad.CategoryProvider;
import com.lorvidor.calendar.ad.ContentItem;
import com.lorvidor.calendar.ad.WebViewActivity;
import com.google.android.material.tabs.TabLayout;
import com.lorvidor.calendar.ui.MyFragmentTabHost;
import com.pomelo.weather.R;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The news pages, their ad slots, the web page and the ad gates. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Milliseconds in a day, 86,400,000, used to move the first-start time back by whole days.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    private Context app;
    /**
     * Replaced on every show() call, so lookups always hit the page shown last.
     */
    private FragmentActivity host;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Ads on and the TT SDK off is the state each test starts from; tests that flip these rely
        // on this reset.
        AdConfig.init(app);
        AdConfig.setHasAd(true);
        AdConfig.setUseTtAd(false);
    }

    /**
     * Each round advances the looper clock 20 ms, runs what is due, then tests the condition.
     * After a miss it sleeps 10 ms of real time so other threads can progress. The limit is 10
     * real seconds.
     */
    private static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a missed condition, so a condition met in the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows the category page of the given key in a plain host and waits for its load to end. */
    private ListView show(String key) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CategoryFragment page = new CategoryFragment();
        // The key is matched against the first entry of each category list. With no match the page
        // gets no category; with several, the last one wins.
        for (List<String> category : new CategoryProvider().getCategories()) {
            if (category.get(0).equals(key)) {
                page.setCategory(category);
            }
        }
        // commitNow attaches the page synchronously, so its views exist before the wait looks for
        // the progress bar.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The progress bar going GONE marks the end of a load whether it succeeded or failed.
        waitUntil(() -> host.findViewById(R.id.pb_news_loading).getVisibility() == View.GONE);
        return host.findViewById(R.id.lv_news);
    }

    /**
     * An item whose image URL list is empty is counted as an ad slot.
     */
    private static List<Integer> adSlots(ListAdapter adapter) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ContentItem) adapter.getItem(i)).getImageUrls().isEmpty()) {
                slots.add(i);
            }
        }
        return slots;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void calendarAndAlmanacTabsShowNewsCategoriesAndRetryOnceOnline() {
        Network network = new Network(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MyFragmentTabHost host = main.findViewById(R.id.mytabhost);
        for (int tab : new int[]{1, 2}) {
            // The network is cut before the tab is shown, so the tab's first load happens offline
            // and must show the load-again view.
            network.off();
            host.setCurrentTab(tab);
            shadowOf(Looper.getMainLooper()).idle();
            View view = main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()).getView();
            TabLayout titles = view.findViewById(R.id.tabs);
            assertEquals(3, titles.getTabCount());
            assertEquals("头条", titles.getTabAt(0).getText().toString());
            assertEquals("科技", titles.getTabAt(1).getText().toString());
            assertEquals("娱乐", titles.getTabAt(2).getText().toString());
            assertEquals(View.VISIBLE, view.findViewById(R.id.ll_load_again).getVisibility());

            network.on();
            view.findViewById(R.id.btn_load_again).performClick();
            assertEquals(View.VISIBLE, view.findViewById(R.id.ll_content).getVisibility());
            // The list view may not exist until the content is inflated, so both its presence and
            // a filled adapter are waited for.
            waitUntil(() -> view.findViewById(R.id.lv_news) != null
                    && ((ListView) view.findViewById(R.id.lv_news)).getAdapter().getCount() > 0);
            ListView list = view.findViewById(R.id.lv_news);
            assertEquals(16, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void pageListsFeedWithAdSlotBeforeEverySixthItem() {
        ListView list = show("top");
        ListAdapter adapter = list.getAdapter();
        // 14 feed entries, one of them a repeat: 13 items, slots before the 1st, 7th and 13th
        assertEquals(16, adapter.getCount());
        assertEquals(List.of(0, 7, 14), adSlots(adapter));
        // The repeated feed entry's title must appear exactly once in the adapter.
        int repeats = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("寒潮继续南下 多地气温创今冬新低".equals(((ContentItem) adapter.getItem(i)).getTitle())) {
                repeats++;
            }
        }
        assertEquals(1, repeats);
        // With ads on, a slot row shows the ad container and hides the one-image layout.
        View slot = adapter.getView(7, null, list);
        assertEquals(View.VISIBLE, shown(slot, R.id.ad));
        assertEquals(View.GONE, shown(slot, R.id.one));

        AdConfig.setHasAd(false);
        // The same slot is bound again after ads are switched off and then hides the ad, one- and
        // three-image parts. The switch is therefore read when a row is bound, not when the list
        // was loaded.
        slot = adapter.getView(7, null, list);
        assertEquals(View.GONE, shown(slot, R.id.ad));
        assertEquals(View.GONE, shown(slot, R.id.one));
        assertEquals(View.GONE, shown(slot, R.id.three));
    }

    @Test
    public void imageCountChoosesTheRowLayout() {
        ListView list = show("top");
        ListAdapter adapter = list.getAdapter();
        // Positions skip the slots at 0, 7 and 14, so 1, 2, 4 and 11 are feed items.
        View one = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, shown(one, R.id.one));
        assertEquals(View.GONE, shown(one, R.id.three));
        assertEquals(View.VISIBLE, shown(one, R.id.ll_bitmap));
        assertEquals("春运首日全国铁路发送旅客超千万人次", text(one, R.id.item_content));
        assertEquals("新华社", text(one, R.id.author_name1));
        assertEquals("2024-01-26 08:10", text(one, R.id.publish_time1));

        View three = adapter.getView(2, null, list);
        assertEquals(View.GONE, shown(three, R.id.one));
        assertEquals(View.VISIBLE, shown(three, R.id.three));
        assertEquals("寒潮继续南下 多地气温创今冬新低", text(three, R.id.new_title));
        assertEquals("中国天气", text(three, R.id.author_name));

        // two images still take the one-image row; an item without images shows text only
        View two = adapter.getView(11, null, list);
        assertEquals("寒假出行安全提示", text(two, R.id.item_content));
        assertEquals(View.VISIBLE, shown(two, R.id.one));
        View textOnly = adapter.getView(4, null, list);
        assertEquals(View.VISIBLE, shown(textOnly, R.id.one));
        assertEquals(View.GONE, shown(textOnly, R.id.ll_bitmap));
    }

    @Test
    public void failureViewShowsOfflineAndForMissingFeedAndRetryReloads() {
        Network network = new Network(app);
        // The page loads offline, so the failure view must show the offline message and hide the
        // list.
        network.off();
        ListView list = show("tech");
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_load_failed).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(app.getString(R.string.news_offline), ((TextView) host.findViewById(R.id.tv_load_failed)).getText().toString());

        network.on();
        host.findViewById(R.id.btn_news_retry).performClick();
        // The list captured before the retry is reused, so the retry must refill the same
        // ListView.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.ll_load_failed).getVisibility());
        assertEquals(4, list.getAdapter().getCount());

        // the feed has no data for this category: not found
        show("ent");
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_load_failed).getVisibility());
        assertEquals(app.getString(R.string.news_load_failed), ((TextView) host.findViewById(R.id.tv_load_failed)).getText().toString());
    }

    @Test
    public void tappedItemOpensWebViewOnItsUrlWithItsTitle() {
        ListView list = show("tech");
        ListAdapter adapter = list.getAdapter();
        // Position 0 is an ad slot, so tapping it must start no activity.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertNull(shadowOf(host).getNextStartedActivity());

        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The intent the tap started is replayed into a real build of the web activity to check
        // the URL it loads and the title it shows.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = web.findViewById(R.id.wv_webview_content);
        assertEquals("http://news.example/article/tech-1.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("国产大飞机完成新一轮试飞", text(web.getWindow().getDecorView(), R.id.page_title));
    }

    private WebViewActivity openPage(String url, String title) {
        // The web activity reads the page from the _url extra and its title from _title.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("_url", url).putExtra("_title", title);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webViewShowsProgressKeepsLinksAndGoesBackThroughHistory() {
        String a = "http://news.example/article/a.html";
        String b = "http://news.example/article/b.html";
        WebViewActivity web = openPage(a, "新闻");
        WebView webView = web.findViewById(R.id.wv_webview_content);
        ShadowWebView shadow = shadowOf(webView);
        ProgressBar progress = web.findViewById(R.id.pb_webview_load_progress);
        // The shadow's clients are driven by hand: progress 40 reaches the progress bar, and page
        // finished hides it.
        shadow.getWebViewClient().onPageStarted(webView, a, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        shadow.getWebViewClient().onPageFinished(webView, a);
        assertEquals(View.GONE, progress.getVisibility());

        // A link inside the page must be handled in the same WebView (true returned, URL loaded
        // there), with the progress bar shown again.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, b));
        assertEquals(b, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // With a and then b in history, the title-bar back button must go back to a and keep the
        // activity open. Back on a, the launch page, then finishes.
        shadow.pushEntryToHistory(a);
        shadow.pushEntryToHistory(b);
        web.findViewById(R.id.left_btn).performClick();
        assertEquals(a, webView.getUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // on the launch page back leaves, even with earlier pages in the history
        web = openPage(a, "新闻");
        shadow = shadowOf((WebView) web.findViewById(R.id.wv_webview_content));
        // Earlier history entries must not keep Back on the launch page from leaving.
        shadow.pushEntryToHistory("http://news.example/article/earlier.html");
        shadow.pushEntryToHistory(a);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void closeTitleModeFinishesAndShowsNoTitle() {
        // The title close is not shown as text; the left button then finishes even though the page
        // has history.
        WebViewActivity web = openPage("http://news.example/article/a.html", "close");
        assertEquals("", text(web.getWindow().getDecorView(), R.id.page_title));
        shadowOf((WebView) web.findViewById(R.id.wv_webview_content)).pushEntryToHistory("http://news.example/x");
        web.findViewById(R.id.left_btn).performClick();
        assertTrue(web.isFinishing());
    }

    private static int bannerCount(FrameLayout box) {
        // Idles first so views added through posted work are counted. Only direct children that
        // are UnifiedBannerView count.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (int i = 0; i < box.getChildCount(); i++) {
            n += box.getChildAt(i) instanceof UnifiedBannerView ? 1 : 0;
        }
        return n;
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring in any message logged under the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adsAreGatedByHasAdIntervalsAndUseTtAd() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        View icon = new View(act);
        FrameLayout box = new FrameLayout(act);
        // The express banner must add one banner and hide the given icon.
        AdHelper.showExpressBanner(act, "slot", box, icon, 15, 0.2f);
        assertEquals(1, bannerCount(box));
        assertEquals(View.GONE, icon.getVisibility());
        // the TT banner answers "no ad" and the GDT banner takes its place
        AdConfig.setUseTtAd(true);
        box = new FrameLayout(act);
        AdHelper.showExpressBanner(act, "slot", box, icon, 15, 0.2f);
        assertEquals(1, bannerCount(box));
        AdConfig.setHasAd(false);
        box = new FrameLayout(act);
        AdHelper.showExpressBanner(act, "slot", box, icon, 15, 0.2f);
        assertEquals(0, bannerCount(box));

        // the banner waits a minute after the first start
        AdConfig.setHasAd(true);
        AdConfig.setUseTtAd(false);
        // A first start just now is within the one-minute wait, so no banner appears. Moved two
        // minutes back, the same box must get one, which also shows the earlier call added
        // nothing.
        AdConfig.setFirstStartTime(System.currentTimeMillis());
        box = new FrameLayout(act);
        AdHelper.showBannerAd(act, "slot", box);
        assertEquals(0, bannerCount(box));
        AdConfig.setFirstStartTime(System.currentTimeMillis() - 120000);
        AdHelper.showBannerAd(act, "slot", box);
        assertEquals(1, bannerCount(box));

        // the full-screen video is asked for only after adInitInterval days
        AdConfig.setAdInitInterval(2);
        AdConfig.setFirstStartTime(System.currentTimeMillis() - DAY);
        ShadowLog.clear();
        AdHelper.preloadFullVideo(act);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("AdHelper", "no ad"));
        AdConfig.setFirstStartTime(System.currentTimeMillis() - 3 * DAY);
        AdHelper.preloadFullVideo(act);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AdHelper", "no ad"));

        // a news page asks the SDK that useTTAD names for native ads, and none without hasAD
        AdConfig.setUseTtAd(true);
        ShadowLog.clear();
        show("tech");
        assertTrue(logged("CategoryFragment", "TT native ad"));
        AdConfig.setUseTtAd(false);
        ShadowLog.clear();
        show("tech");
        assertTrue(logged("CategoryFragment", "native ad: "));
        assertFalse(logged("CategoryFragment", "TT native ad"));
        AdConfig.setHasAd(false);
        ShadowLog.clear();
        show("tech");
        assertFalse(logged("CategoryFragment", "native ad"));
    }

    /** Switches the device's active network off and back on. */
    private static class Network {
        /**
         * Holds the network that was active when the helper was built, so the helper must be
         * created while online for on() to restore a working network.
         */
        private final ConnectivityManager manager;
        private final NetworkInfo active;

        Network(Context context) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            active = manager.getActiveNetworkInfo();
        }

        void off() {
            shadowOf(manager).setActiveNetworkInfo(null);
        }

        void on() {
            shadowOf(manager).setActiveNetworkInfo(active);
        }
    }
}
