/*
 * Drives a schedule screen with a title bar for the selected date, a weather strip for the located
 * city, a calendar area and a tab pager of category pages. Date changes come from the schedule
 * layout through onDateSelected, from the title picker, or from the today controls. setDate writes
 * a date into the shared calendar field and the title views, and updateScheduleDate pushes a date
 * into the schedule layout. Each resume starts locating. A located city name is matched against
 * the city table, stored as the location row, and its name is sent to a worker HandlerThread,
 * whose callback fetches and parses weather and posts the text back to the UI thread. Most methods
 * use the DAO, handler and views that initViews assigns.
 */
package com.lorvidor.calendar.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import c.a.a.a.a;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.ad.CategoryFragment;
import com.lorvidor.calendar.ad.CategoryProvider;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.ScheduleLayout;
import com.lorvidor.calendar.util.ApiClient;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.LocationHelper;
import com.lorvidor.calendar.util.LunarDate;
import com.lorvidor.calendar.util.Permissions;
import com.lorvidor.calendar.util.ScheduleDateListener;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;

/**
 * Registered with the schedule layout in initViews so that date picks arrive through
 * onDateSelected. onDateChanged is left empty.
 */
public class NewFirstFragment extends BaseFragment implements ScheduleDateListener {

    private TextView tvTitleDate;
    private TextView tvTitleDateN;
    private LinearLayout llTitleDate;
    private LinearLayout llToday;
    private TextView tvDayDiff;
    private Button btnToday;
    private TextView tvWeatherType;
    private TextView tvCityName;
    private TextView tvCurrentDate;
    private TextView tvLunarText;
    private View weatherLayout;

    /**
     * Started in initViews and its looper quit in onDestroy. Its looper runs
     * ResultHandlerCallback, which keeps the weather request off the main thread.
     */
    private HandlerThread handlerThread = new HandlerThread("getResult");
    private Handler handler;
    /**
     * Shared selected date, written by setToday and setDate and read when the title picker opens.
     * Only date fields are ever set, so it keeps the time of day from when it was created.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * 0 for the dotted title format and 1 for the written-out one. It is read only inside setDate.
     */
    private int selectType;
    private LocationHelper locationHelper;
    private CityDao cityDao;
    private LunarDate lunarDate;
    private View calendarLayout;
    /**
     * Lets only the first in-range setDate call fill tvCurrentDate and tvLunarText. Later calls
     * leave those two views unchanged.
     */
    private boolean hasLunarSet;

    /**
     * Deletes every row flagged isLocation=1 before inserting, so at most one location row exists
     * afterwards. orderIndex is the count of remaining cities, so the new row sorts last: with
     * three other cities left it gets index 3.
     */
    private void saveLocation(CityInfo city) {
        cityDao.delete("isLocation=?", new String[]{"1"});
        ContentValues values = new ContentValues();
        values.put("name", city.getName());
        values.put("postID", city.getPostId());
        values.put("refreshTime", 0L);
        values.put("isLocation", 1);
        values.put("orderIndex", getAllCities().size());
        cityDao.insert(values);
    }

    /**
     * Returns the first row flagged isLocation=1, or null when there is none. refreshCityDisplay
     * uses null to clear the weather strip.
     */
    private CityInfo getLocationCity() {
        List<CityInfo> cityInfos = CityListParser.parseCities(
                cityDao.queryCities(null, "isLocation=?", new String[]{"1"}, null));
        if (cityInfos.size() == 0) {
            return null;
        }
        return cityInfos.get(0);
    }

    /**
     * Always returns a CityInfo carrying the given name. The post id is filled only from the first
     * matching row and otherwise stays as the new CityInfo left it. onCityLocated saves the city
     * only when that id is non-empty.
     */
    private CityInfo findCityByName(String name) {
        CityInfo city = new CityInfo();
        city.setName(name);
        Cursor cursor = cityDao.queryTable("city", new String[]{"postID"}, "name=?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                city.setPostId(
                        cursor.getString(cursor.getColumnIndex("postID")));
            }
        }
        cursor.close();
        return city;
    }

    private ScheduleLayout scheduleLayout;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;

    // Shown instead of the content while there is no network
    private LinearLayout llLoadAgain;
    private LinearLayout llContent;
    private TextView btnLoadAgain;

    /**
     * Range of years the date picker and calendar accept.
     */
    public static int MIN_YEAR = 1901;
    public static int MAX_YEAR = 2100;

    private void setToday() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        // Only the date fields change. The time of day that calendar already held is kept.
        calendar.set(year, month, dayOfMonth);
        // Only the schedule layout is told about the date here. The title views change only when
        // setDate runs.
        updateScheduleDate(year, month, dayOfMonth);
    }

    /**
     * Runs on the worker thread, with msg.obj holding the city name sent by refreshCityDisplay.
     * Every path returns false. An empty response, a JSON error, a null parse result or a detached
     * fragment each end without touching the views.
     */
    private class ResultHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            ApiClient client = ApiClient.getInstance();
            String json = client.fetchWeather((String) msg.obj);
            if (null == json || json.length() == 0) {
                return false;
            }

            WeatherInfo weatherInfo = null;
            try {
                weatherInfo = WeatherInfo.parse(json);
            } catch (JSONException e) {
                // unparsable response is treated as no result
            }
            if (null == weatherInfo) {
                return false;
            }
            // getActivity returns null once the fragment is detached, so a response that arrives
            // afterwards is dropped.
            if (null == getActivity()) {
                return false;
            }
            final WeatherInfo info = weatherInfo;
            // Views may only be changed on the main thread, so the text is posted there through
            // runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text is the temperature, a fixed unit suffix, a space and the weather
                    // type.
                    tvWeatherType.setText(info.getTemperature() + "\u2103 " + info.getWeatherType());
                }
            });

            return false;
        }
    }

    /**
     * Returns the category page currently shown in the pager.
     */
    private CategoryFragment getCurrentFragment() {
        // The cast holds because the adapter creates only CategoryFragment pages. Before the pager
        // has set a primary item, the first page is returned.
        return (CategoryFragment) pagerAdapter.getPrimaryFragment();
    }

    private String getDayDiffText(long time) {
        // Calendar days between today and the given date, whatever the time of day of either:
        // yesterday gives 1, tomorrow -1.
        int diffTimes = Days.daysBetween(new LocalDate(time), LocalDate.now()).getDays();
        // The absolute value gives the count, and the sign picks the suffix. For a date three days
        // back, daysBetween gives 3 and the text is 3, the unit, then the first suffix. setDate
        // never calls this for today.
        int diff = Math.abs(diffTimes);
        // A past date shows the count with the first suffix, a future date with the second.
        return diff + "\u5929" + (diffTimes > 0 ? "\u524d" : "\u540e");
    }

    /**
     * The helper is created on the first call and reused on later resumes, and each call starts it
     * again. A failed locate still refreshes the display, so a location row stored earlier is
     * still shown.
     */
    private void startLocating() {
        if (null == locationHelper) {
            locationHelper = new LocationHelper(getContext(), new LocationHelper.LocationCallback() {
                @Override
                public void onLocationStarted() {

                }

                @Override
                public void onLocationFailed() {
                    refreshCityDisplay();
                }

                @Override
                public void onCityLocated(String cityName) {
                    CityInfo city = findCityByName(cityName);
                    // An unknown name leaves the stored location row as it was, and the display
                    // refreshes from that row.
                    if (!TextUtils.isEmpty(city.getPostId())) {
                        saveLocation(city);
                    }
                    refreshCityDisplay();
                }
            });
        }
        locationHelper.start();
    }

    /**
     * Sets up the category tabs and the offline placeholder.
     */
    private void initPager() {

        // All pager views come from scheduleLayout, so this must run after initViews has found it.
        this.tabLayout = this.scheduleLayout.getTabLayout();
        this.viewPager = this.scheduleLayout.getViewPager();

        this.llLoadAgain = this.scheduleLayout.getLoadAgainLayout();
        this.llContent = this.scheduleLayout.getContentLayout();
        this.btnLoadAgain = this.scheduleLayout.getLoadAgainButton();

        // Creates one page for each category list supplied by CategoryProvider.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(),
                new CategoryProvider().getCategories());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // Tab titles come from getPageTitle, which reads the second entry of each category list.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        // Connectivity is checked only once here. The retry listener is attached only when the
        // first check finds no network.
        if (CommonUtils.isNetworkConnected(activity)) {
            llLoadAgain.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);
        } else {
            llLoadAgain.setVisibility(View.VISIBLE);
            llContent.setVisibility(View.GONE);

            btnLoadAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtils.isNetworkConnected(activity)) {
                        llLoadAgain.setVisibility(View.GONE);
                        llContent.setVisibility(View.VISIBLE);
                        CategoryFragment currentFragment = getCurrentFragment();
                        // The visible page reloads because its content was hidden while offline.
                        currentFragment.reload();
                    } else {
                        llLoadAgain.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    private FrameLayout adView;

    @Override
    protected void initViews() {
        this.adView = findView(R.id.adView);
        // The DAO is built on the application context and closed in onDestroy.
        cityDao = new CityDao(this.getContext().getApplicationContext());

        // getLooper returns null until the thread is alive, so the thread must be started before
        // the Handler is built on its looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new ResultHandlerCallback());
        scheduleLayout = findView(R.id.slSchedule);
        scheduleLayout.setOnCalendarClickListener(this);
        // initPager reads its views from scheduleLayout, so it must run after scheduleLayout is
        // assigned on the line above.
        initPager();
        tvTitleDate = findView(R.id.tvTitleDate);
        tvTitleDateN = findView(R.id.tvTitleDateN);
        llTitleDate = findView(R.id.llTitleDate);
        llToday = findView(R.id.llTitleToday);
        // Both the today row and btnToday reset the date through setToday.
        llToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToday();
            }
        });
        btnToday = findView(R.id.btTitleToday);
        tvDayDiff = findView(R.id.dayDiff);
        calendarLayout = findView(R.id.calendarLayout);
        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (null == activity) {
                    return;
                }
                activity.selectTab(2);
            }
        });
        tvCurrentDate = findView(R.id.current_date);
        tvLunarText = findView(R.id.lunarCalendarText);
        weatherLayout = findView(R.id.weatherLayout);
        weatherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permission = Permissions.checkPermission(
                        "android.permission.ACCESS_FINE_LOCATION",
                        getActivity());
                // Any result other than STATE_GRANTED goes through the explanation dialog before
                // the permission screen is started.
                if (permission != Permissions.STATE_GRANTED) {
                    // The intent is built before the dialog so the confirming listener can start
                    // it. Request code 0 is what onActivityResult checks. The other dialog
                    // listener does nothing.
                    final Intent intent = new Intent(getContext(), Permissions.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("APP_PERMISSIONS", Permissions.PERMISSIONS);
                    intent.putExtras(bundle);
                    CommonUtils.showPermissionDialog(getContext(), getLayoutInflater(),
                            getString(R.string.permission_access_fine_location_desc_title),
                            getString(R.string.permission_access_fine_location_desc_content),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    startActivityForResult(intent, 0);
                                }
                            });
                } else {
                    // With location permission granted, the click switches the host to tab 0
                    // instead.
                    MainActivity activity = (MainActivity) getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.selectTab(0);
                }
            }
        });
        tvWeatherType = findView(R.id.weatherType);
        tvCityName = findView(R.id.cityName);

        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToday();
            }
        });

        tvTitleDateN.setVisibility(View.VISIBLE);
        llToday.setVisibility(View.VISIBLE);

        llTitleDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the date currently held in calendar.
                showLunarPicker(calendar.getTime());
            }
        });
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        applyDate(year, month, day);
    }

    /**
     * Only acts when hosted by MainActivity, and it always uses the dotted title format.
     */
    private void applyDate(int year, int month, int day) {
        if (activity instanceof MainActivity) {
            this.setDate(year, month, day, true);
        }
    }

    @Override
    public void initImmersionBar() {
        // status bar styling
        ImmersionBar bar = ImmersionBar.with(this);
        bar.fitsSystemWindows(false);
        bar.statusBarDarkFont(false);
        bar.init();
    }

    @Override
    public void onDateChanged(int year, int month, int day) {
    }

    /**
     * month is zero-based, as in Calendar. setToday passes Calendar.MONTH, and the picker callback
     * subtracts 1 before calling this.
     */
    public void updateScheduleDate(int year, int month, int day) {
        scheduleLayout.setSelectedDate(year, month, day);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.new_fragment_schedule, viewGroup, false);
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getSelectedDate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code of 0 with RESULT_OK, returned from the permission screen, starts locating
        // again.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            locationHelper.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cityDao.close();
        // Quitting the looper lets the worker thread end. getLooper is null if the thread never
        // started.
        if (null != handlerThread.getLooper()) {
            handlerThread.getLooper().quit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FirstFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner and the preload are requested again on every resume, and locating also
        // restarts each time.
        AdHelper.showBannerAd(this.getActivity(),
                AdConfig.getTtBanner320x50Id(), adView);
        AdHelper.preloadFullVideo(this.getActivity());
        MobclickAgent.onPageStart("FirstFragment");
        startLocating();
    }


    // Shows the located city and requests its weather on the worker thread
    private void refreshCityDisplay() {
        CityInfo city = getLocationCity();
        if (null == city) {
            tvCityName.setText("");
            tvWeatherType.setText("");
            return;
        }
        tvCityName.setText(city.getName());
        // The city name travels as msg.obj. The callback handles every message it receives
        // whatever its what value.
        Message msg = Message.obtain();
        msg.obj = city.getName();
        handler.sendMessage(msg);
    }


    protected List<CityInfo> getAllCities() {
        // Returns every city ordered by orderIndex. saveLocation only uses the list's size.
        return CityListParser.parseCities(cityDao.queryCities(null, null, null, "orderIndex ASC"));
    }

    private void showLunarPicker(Date date) {

        final a picker = new a(getActivity());



        // Dates go to the picker as year-month-day strings in this pattern.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        picker.v(sdf.format(date));

        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);

        final int year = calendarDate.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added for the picker, and the selection callback
        // subtracts it again.
        final int month = calendarDate.get(Calendar.MONTH) + 1;
        final int dayOfMonth = calendarDate.get(Calendar.DAY_OF_MONTH);
        int themeColor = getResources().getColor(R.color.colorPrimary);
        picker.f(true);

        picker.F(true);
        picker.y(c.a.a.c.a.c(getActivity(), 10.0f));
        picker.t(0xffbbbbbb);
        picker.s("\u56de\u5230\u4eca\u5929");
        picker.u(themeColor);
        picker.w(themeColor);
        picker.x(themeColor);
        picker.D(themeColor);
        picker.E(themeColor);
        picker.C(themeColor);
        // The picker's range is passed as the last day of MAX_YEAR and the first day of MIN_YEAR.
        picker.u0(NewFirstFragment.MAX_YEAR, 12, 31);
        picker.v0(NewFirstFragment.MIN_YEAR, 1, 1);
        // clamp the initial selection into the supported range
        if (year > NewFirstFragment.MAX_YEAR) {
            // For example, a year of 2105 clamps to 2100, 12, 31, and a year of 1890 clamps to
            // 1901, 1, 1.
            picker.w0(NewFirstFragment.MAX_YEAR, 12, 31);
        } else if (year < NewFirstFragment.MIN_YEAR) {
            picker.w0(NewFirstFragment.MIN_YEAR, 1, 1);
        } else {
            picker.w0(year, month, dayOfMonth);
        }
        picker.B(false);
        picker.q0(false);

        picker.s0(new a.h() {
            @Override
            public void b(String y, String m, String d) {
                // Integer.parseInt throws NumberFormatException on non-numeric parts. The month
                // becomes zero-based before reaching the schedule layout.
                int yy = Integer.parseInt(y);
                int mm = Integer.parseInt(m) - 1;
                int dd = Integer.parseInt(d);
                NewFirstFragment.this.updateScheduleDate(yy, mm, dd);
            }
        });

        // Each of the three methods rebuilds the same year-month-day string. It swaps in the newly
        // chosen part and reads the other two parts back from the picker.
        picker.t0(new a.g_2() {
            @Override
            public void a(int item, String monthStr) {
                picker.v(picker.j0() + "-" + monthStr + "-" + picker.f0());
            }

            @Override
            public void b(int item, String year) {
                picker.v(year + "-" + picker.i0() + "-" + picker.f0());
            }

            @Override
            public void c(int item, String day) {
                picker.v(picker.j0() + "-" + picker.i0() + "-" + day);
            }
        });
        picker.k();

        picker.m().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The schedule layout is reset to today before a is called on the picker.
                setToday();
                picker.a();
            }
        });
    }

    /**
     * Shows the given date in the title bar.
     *
     * @param year
     * @param month            zero-based month
     * @param day
     * @param isNumber         true for the dotted title format, false for the full written-out date
     */
    public void setDate(int year, int month, int day, boolean isNumber) {

        // selectType is set before the range check, so an out-of-range call still changes it.
        if (isNumber) {
            selectType = 0;
        } else {
            selectType = 1;
        }
        // outside the supported range
        if (year > NewFirstFragment.MAX_YEAR || year < NewFirstFragment.MIN_YEAR) return;

        // Only the date fields change, so the stored time of day survives.
        calendar.set(year, month, day);

        // For today, both the button and the day difference are hidden. Any other date shows the
        // difference and the button.
        if (CommonUtils.isToday(calendar.getTime())) {
            btnToday.setVisibility(View.GONE);
            tvDayDiff.setVisibility(View.GONE);
        } else {
            tvDayDiff.setText(getDayDiffText(calendar.getTime().getTime()));
            tvDayDiff.setVisibility(View.VISIBLE);

            btnToday.setVisibility(View.VISIBLE);
        }

        // From here on the month is one-based, both for display and for LunarDate. For example,
        // month 0 and day 5 give the dotted string year.1.5.
        month = month + 1;
        String dateStr = year + "." + month + "." + day;

        lunarDate = new LunarDate(year, month, day);

        if (!hasLunarSet) {
            tvCurrentDate.setText(year + "\u5e74" + month + "\u6708" + day + "\u65e5");
            tvLunarText.setText(lunarDate.getLunarText());
            hasLunarSet = true;
        }

        // When selectType is 1, the title uses year, month and day with fixed unit characters.
        // Otherwise it uses the dotted string.
        String dateStrN = selectType == 1 ? year + "\u5e74" + month + "\u6708" + day + "\u65e5" : dateStr;

        tvTitleDate.setText(dateStrN);
        tvTitleDateN.setText(lunarDate.getLunarText());
    }


    /**
     * Builds every page up front in the constructor, so getItem only indexes the list.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        private List<List<String>> categories;
        private List<Fragment> fragments = new ArrayList<>();

        private Fragment currentFragment;

        CategoryPagerAdapter(FragmentManager fragmentManager,
                          List<List<String>> categories) {
            super(fragmentManager);
            this.categories = categories;
            for (List<String> list : categories) {
                CategoryFragment fragment = new CategoryFragment();
                fragment.setCategory(list);
                fragments.add(fragment);
            }
        }

        /**
         * currentFragment stays null until the pager first calls setPrimaryItem, so the first page
         * is the fallback.
         */
        Fragment getPrimaryFragment() {
            if (null == currentFragment) {
                currentFragment = getItem(0);
            }

            return currentFragment;
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each category list needs at least two entries, since the title is the one at index
            // 1.
            return categories.get(position).get(1);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the page the pager last made primary, which getCurrentFragment returns.
            currentFragment = (Fragment) object;
        }
    }
}
