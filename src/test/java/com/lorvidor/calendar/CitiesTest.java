/*
 * These Robolectric tests cover finding, adding, reordering, deleting and locating cities across
 * the search, list manager, grid manager and picker screens. Each test starts the stub server and
 * loads the city table through CityListParser. It then seeds the user's cities directly through
 * CityDao and reads the table back after UI actions, so the database decides every outcome.
 * Location is faked through the location.city system property. Screens that fetch in the
 * background are polled with short real sleeps between looper idles.
 */
package com.lorvidor.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.ui.DragSortGridView;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.Permissions;
import com.pomelo.weather.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CitiesTest {
    private Application app;
    private CityDao dao;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        CityListParser.init(app);
        dao = new CityDao(app);
    }

    /**
     * Clearing location.city keeps a city set by one test from reaching the next.
     */
    @After
    public void tearDown() {
        System.clearProperty("location.city");
    }

    /**
     * Writes a row straight into the user's cities, bypassing the screens, so a test controls the
     * order; isLocation 1 marks the located city.
     */
    private void store(String name, String postId, int isLocation, int order) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("postID", postId);
        v.put("isLocation", isLocation);
        v.put("orderIndex", order);
        dao.insert(v);
    }

    /** "name:isLocation" of the stored cities in the user's order. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // Sorting by orderIndex makes the list follow the order the screens store, including any
        // reordering.
        Cursor c = dao.queryCities(null, null, null, "orderIndex ASC");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("name")) + ":" + c.getInt(c.getColumnIndex("isLocation")));
        }
        c.close();
        return rows;
    }

    /**
     * visible() attaches the window so that RecyclerView lays out its rows and
     * findViewHolderForAdapterPosition returns holders; the idle runs the queued start-up work.
     */
    private <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Needs every row bound, so it only works while all rows fit on screen; a row that is not laid
     * out has a null holder, and reading it throws.
     */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id))
                    .getText().toString());
        }
        return out;
    }

    /**
     * A single idle after setText is enough for the name list; the top hit's weather arrives later
     * and is polled in the tests that check it.
     */
    private List<String> search(String text) {
        NewQueryCityActivity activity = launch(NewQueryCityActivity.class);
        ((EditText) activity.findViewById(R.id.edittext)).setText(text);
        shadowOf(getMainLooper()).idle();
        return texts((RecyclerView) activity.findViewById(R.id.recyclerview), R.id.cityName);
    }

    /**
     * The event is placed at target's centre in the coordinates of view, because target's left and
     * top are relative to its parent. It is dispatched to view, not to the target, so the grid
     * itself tracks the touch.
     */
    private static void touch(View view, int action, View target) {
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void searchFindsCitiesByNamePinyinAndCodePrefix() {
        // Matches by Chinese name, by pinyin prefix and by code prefix; suz matches both 苏州 and
        // 宿州, in that order, and no match gives an empty list.
        assertEquals(Arrays.asList("江苏-苏州-苏州"), search("苏"));
        assertEquals(Arrays.asList("江苏-苏州-苏州", "安徽-宿州-宿州"), search("suz"));
        assertEquals(Arrays.asList("浙江-杭州-杭州"), search("0571"));
        assertEquals(new ArrayList<String>(), search("xyz"));
    }

    @Test
    public void topSearchHitGetsItsWeather() {
        NewQueryCityActivity activity = launch(NewQueryCityActivity.class);
        ((EditText) activity.findViewById(R.id.edittext)).setText("shangh");
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        // Polls up to 300 times with 10 ms real sleeps, about 3 s in all, until the first row's
        // result block is visible, which means the stub weather has been bound.
        View row = null;
        for (int i = 0; i < 300 && (row == null || row.findViewById(R.id.result).getVisibility() != View.VISIBLE); i++) {
            SystemClock.sleep(10);
            shadowOf(getMainLooper()).idle();
            row = rv.findViewHolderForAdapterPosition(0).itemView;
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.result).getVisibility());
        // The expected texts come from the stub server's weather body for 上海.
        assertEquals("小雨", ((TextView) row.findViewById(R.id.weatherTypeText2)).getText().toString());
        assertEquals("20", ((TextView) row.findViewById(R.id.weatherHigh2)).getText().toString());
        assertEquals("14", ((TextView) row.findViewById(R.id.weatherLow5)).getText().toString());
    }

    @Test
    public void textTypedWhileTheTopHitLoadsIsSearchedOnceItIsDone() {
        NewQueryCityActivity activity = launch(NewQueryCityActivity.class);
        EditText box = activity.findViewById(R.id.edittext);
        // The second text arrives while the first search's top-hit weather is still loading. The
        // loop waits for exactly the two suz hits, which shows the later text was searched rather
        // than dropped.
        box.setText("shangh");
        box.setText("suz");
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        for (int i = 0; i < 300 && rv.getAdapter().getItemCount() != 2; i++) {
            SystemClock.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("江苏-苏州-苏州", "安徽-宿州-宿州"), texts(rv, R.id.cityName));
    }

    @Test
    public void addingStoresAndMarksTheCityAndRefusesADuplicate() {
        // 杭州 is stored first so that 南京 is appended after it and the duplicate check below has a
        // stored city to hit.
        store("杭州", "101210101", 0, 0);
        NewQueryCityActivity activity = launch(NewQueryCityActivity.class);
        ((EditText) activity.findViewById(R.id.edittext)).setText("nanj");
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.add).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("杭州:0", "南京:0"), stored());
        // The row is looked up again after the add, because the earlier view may no longer be the
        // one bound to position 0.
        row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.addedText).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.add).getVisibility());

        // A city stored earlier, parsed anew from the city table, is the same city.
        CityInfo hangzhou = new CityInfo();
        hangzhou.setName("杭州");
        hangzhou.setPostId("101210101");
        // onAddClick gets a new CityInfo object, so the duplicate must be recognised from the
        // stored city data, not from object identity.
        activity.onAddClick(hangzhou);
        assertEquals("您已经添加过该城市哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored().size());
    }

    private static String shanghaiWeather() throws Exception {
        // Reads the stub body for 上海 as UTF-8, so tests can store it or compare it exactly with
        // what the app saved.
        return new String(Files.readAllBytes(new File(TestServer.DATA, "weather.example/weather/上海").toPath()), "UTF-8");
    }

    @Test
    public void managerListsDeletesSelectedAndReturnsTappedPostId() throws Exception {
        // The location row is stored last but listed first. Only 上海 gets a weather body, so the
        // other rows show the -- placeholder.
        store("上海", "101020100", 0, 0);
        store("广州", "101280101", 0, 1);
        store("北京", "101010100", 1, 2);
        ContentValues weather = new ContentValues();
        weather.put("weatherInfo", shanghaiWeather());
        dao.update(weather, "postID=?", new String[] { "101020100" });
        NewManagerCityActivity activity = launch(NewManagerCityActivity.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        assertEquals(Arrays.asList("北京", "上海", "广州"), texts(rv, R.id.cityName));
        assertEquals(Arrays.asList("--", "18℃", "--"), texts(rv, R.id.temperature));

        // Manage mode turns row taps into selection. Row 1 is 上海, so the delete removes it and
        // keeps the other rows in order.
        activity.findViewById(R.id.manage).performClick();
        shadowOf(getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.deleteLayout).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("广州:0", "北京:1"), stored());
        assertEquals(Arrays.asList("北京", "广州"), texts(rv, R.id.cityName));

        // Outside manage mode, a tap returns the row's postId with result code 1 and finishes; row
        // 1 is now 广州.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("101280101", shadowOf(activity).getResultIntent().getStringExtra("postId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCheckedCityStaysSelectedWhenItsRowScrollsAway() {
        // Nine rows are more than fit on screen, so scrolling makes the list recycle row views.
        for (int i = 0; i < 9; i++) {
            store("城市" + i, "10" + i, 0, i);
        }
        NewManagerCityActivity activity = launch(NewManagerCityActivity.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        activity.findViewById(R.id.manage).performClick();
        shadowOf(getMainLooper()).idle();
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        for (int i = 0; i < 5; i++) { // the checked row's view is recycled for a row further down
            rv.scrollBy(0, row.getHeight());
        }
        // Deleting after the scroll must still remove 城市0, so the selection has to be kept with
        // the city and not on the recycled row view.
        activity.findViewById(R.id.deleteLayout).performClick();
        assertTrue(!stored().contains("城市0:0"));
        assertEquals(8, stored().size());
    }

    @Test
    public void gridManagerReordersByDragAndStoresTheOrder() {
        store("北京", "101010100", 0, 0);
        store("上海", "101020100", 0, 1);
        store("广州", "101280101", 0, 2);
        ManagerCityActivity activity = launch(ManagerCityActivity.class);
        DragSortGridView grid = activity.findViewById(R.id.my_city);
        assertEquals(4, grid.getCount()); // three cities and the add tile

        // A real ACTION_DOWN is dispatched before the long-press listener is called directly, so
        // the grid knows which tile the drag starts from.
        View first = grid.getChildAt(0);
        touch(grid, MotionEvent.ACTION_DOWN, first);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, grid.getCount()); // edit mode drops the add tile
        // Dragging the first tile onto position 2 moves 北京 to the end, and the drop stores the new
        // order 上海, 广州, 北京.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("上海:0", "广州:0", "北京:0"), stored());
    }

    @Test
    public void gridAddTilePicksACityAndStoresItsWeather() throws Exception {
        store("北京", "101010100", 0, 0);
        ManagerCityActivity activity = launch(ManagerCityActivity.class);
        DragSortGridView grid = activity.findViewById(R.id.my_city);
        // Child 1 is the add tile after the single city. It starts QueryCityActivity for a result,
        // and that activity is built here from the same intent.
        grid.getChildAt(1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        QueryCityActivity picker = Robolectric.buildActivity(QueryCityActivity.class, pick).setup().get();
        GridView hot = picker.findViewById(R.id.hotCityGrid);
        hot.performItemClick(null, 1, 1); // 上海
        // The picker's result intent is handed back to the grid screen, which stores the city and
        // fetches its weather in the background.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String body = shanghaiWeather();
        String weather = null;
        // Polls up to 500×10 ms for both the stored weather and the new tile, because the database
        // write and the grid refresh can land at different moments.
        for (int i = 0; i < 500 && (weather == null || grid.getCount() < 3); i++) {
            SystemClock.sleep(10);
            shadowOf(getMainLooper()).idle();
            Cursor c = dao.queryCities(new String[] { "weatherInfo" }, "postID=?", new String[] { "101020100" }, null);
            weather = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        assertEquals(body, weather);
        assertEquals(Arrays.asList("北京:0", "上海:0"), stored());
        assertEquals(3, grid.getCount());
    }

    @Test
    public void pickerFiltersAndReturnsThePickedCityOnce() {
        QueryCityActivity activity = launch(QueryCityActivity.class);
        ListView list = activity.findViewById(R.id.cityList);
        ((EditText) activity.findViewById(R.id.queryCityText)).setText("gz");
        // Filtering is asynchronous, so the loop polls until only the single gz match remains.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
            SystemClock.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // Picking returns the city as a Parcelable and also stores it. A second picker therefore
        // refuses the same city with a toast and stays open.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CityInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("city");
        assertEquals("广州", picked.getName());
        assertEquals("101280101", picked.getPostId());
        assertEquals(Arrays.asList("广州:0"), stored());

        QueryCityActivity again = launch(QueryCityActivity.class);
        ListView all = again.findViewById(R.id.cityList);
        // Finds 广州's position in the unfiltered list by scanning item names from the start.
        int guangzhou = 0;
        while (!"广州".equals(((CityInfo) all.getAdapter().getItem(guangzhou)).getName())) guangzhou++;
        all.performItemClick(null, guangzhou, 0);
        assertEquals("您已经选择过该城市哦！", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(Arrays.asList("广州:0"), stored());
    }

    @Test
    public void locatingKeepsOneLocationRowAndOnlyForKnownCities() {
        store("北京", "101010100", 1, 0);
        store("上海", "101020100", 0, 1);
        QueryCityActivity activity = launch(QueryCityActivity.class);
        TextView location = activity.findViewById(R.id.location_text);

        // The suffix 市 is dropped before matching, so 深圳市 becomes 深圳. It replaces the old location
        // row 北京 instead of adding a second location row, and 上海 is kept.
        System.setProperty("location.city", "深圳市");
        location.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("定位成功：深圳", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("上海:0", "深圳:1"), stored());
        assertTrue(location.getText().toString().startsWith("深圳"));

        // A city missing from the city table is refused, and the stored rows stay as they were.
        System.setProperty("location.city", "纽约");
        location.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("暂时没有该城市的数据！请手动选择！", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("上海:0", "深圳:1"), stored());

        // With no city set, the failure toast only appears once the looper has advanced six
        // simulated seconds.
        System.clearProperty("location.city");
        location.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("获取位置信息失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored().size());
    }

    @Test
    public void locationTapAsksThroughTheDialogAndPermissionsAnswersTheGrant() {
        NewQueryCityActivity activity = launch(NewQueryCityActivity.class);
        activity.findViewById(R.id.locationLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the explanation closes it and starts Permissions with the requested
        // permissions in APP_PERMISSIONS.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Permissions.class.getName(), asked.getComponent().getClassName());
        String[] permissions = asked.getStringArrayExtra("APP_PERMISSIONS");
        assertNotNull(permissions);

        Permissions screen = Robolectric.buildActivity(Permissions.class, asked).setup().get();
        // Two denials give RESULT_CANCELED. After the grant on the shadow application, a fresh
        // screen finds nothing missing and finishes with RESULT_OK in onCreate without asking.
        screen.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        shadowOf(app).grantPermissions(permissions);
        // 3 is Permissions.STATE_GRANTED.
        assertEquals(3, Permissions.checkPermission(permissions[0], app));
        Permissions granted = Robolectric.buildActivity(Permissions.class, asked).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertTrue(granted.isFinishing());
    }

    /** The location explanation dialog, picked by its title among the dialogs shown (the update offer may be one). */
    private Dialog explanation() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.dialog_title);
            // The dialog is matched by its title text, because other dialogs can be showing at the
            // same time.
            if (d.isShowing() && title != null && app.getString(R.string.permission_access_fine_location_desc_title).contentEquals(title.getText())) {
                return d;
            }
        }
        throw new AssertionError("no explanation dialog");
    }

    @Test
    public void firstRunLocatesAfterThePermissionsScreenOrFallsBackToSearch() {
        System.setProperty("location.city", "北京市");
        // The stub location answers 北京市, which is stored as 北京 with isLocation 1 once the
        // permission result arrives.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        MainActivity a = main.get();
        explanation().findViewById(R.id.dialog_confirm).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Permissions.class.getName(), asked.getComponent().getClassName());
        assertArrayEquals(Permissions.PERMISSIONS, asked.getStringArrayExtra("APP_PERMISSIONS"));
        main.pause(); // the Permissions screen covers the app, which gets its answer and resumes
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        main.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("北京:1"), stored());
        assertEquals("北京", ((TextView) a.findViewById(R.id.cityName)).getText().toString());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The page fragment's tag follows FragmentPagerAdapter's
        // android:switcher:<pagerId>:<itemId> form, with the city's postId as the item id.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":101010100"));
        main.pause().stop().destroy();

        // refusal: with no city again, cancelling the dialog opens the manual search
        dao.delete("isLocation=?", new String[] { "1" });
        // With the located row deleted, the next start shows the explanation again.
        MainActivity b = launch(MainActivity.class);
        Dialog ask = explanation();
        ask.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(ask.isShowing());
        // Cancelling the explanation opens the search screen and stores nothing.
        assertEquals(NewQueryCityActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertEquals(new ArrayList<String>(), stored());
    }

    @Test
    public void cityListLoadsOnceOnFirstStart() {
        // A second init must not load the cities again: the city table still has exactly the 47
        // rows from setUp, and the hot table parses to 12 cities.
        CityListParser.init(app);
        Cursor c = dao.queryTable("city", null, null, null, null);
        assertEquals(47, c.getCount());
        c.close();
        assertEquals(12, CityListParser.parseCities(dao.queryTable("hotcity", null, null, null, null)).size());
    }
}
