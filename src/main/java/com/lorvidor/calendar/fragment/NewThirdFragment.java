/*
 * Shows the user's saved cities as weather pages in a ViewPager, with a TabLayout row of dot
 * indicators where a located city, when present, gets a location icon on the first tab. Each time
 * the fragment becomes visible inside MainActivity, checkLocationPermission reloads the cities
 * from CityDao and hands them to showCities, which rebuilds the adapter and tabs. When nothing is
 * stored it either sends the user to the manual city search or launches the Permissions screen;
 * that screen's result (request 0) starts LocationHelper, and a located city is saved and the
 * check runs again. The city-management screen (request 1) returns a postId that picks the page
 * shown after the next reload. EventBus background events restyle the root layout.
 */
package com.lorvidor.calendar.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.NewManagerCityActivity;
import com.lorvidor.calendar.NewQueryCityActivity;
import com.lorvidor.calendar.model.BackgroundChangeEvent;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.util.NewWeatherPagerAdapter;
import com.lorvidor.calendar.util.Permissions;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.LocationHelper;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewThirdFragment extends BaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView cityNameView, privacyTextView;
    private FrameLayout addImgLayout;
    private LinearLayout rootLayout;
    /**
     * Backing list for the pages and tabs; checkLocationPermission refills it in place and
     * showCities then assigns whatever list it receives, so onPageSelected indexes the list last
     * shown.
     */
    private List<CityInfo> cities = new ArrayList<>();
    /**
     * Post id returned by the city-management screen; showCities selects the page whose postId
     * matches and then sets it back to null, so it steers only one reload.
     */
    private String postId;
    private LocationHelper locationHelper;
    private NewWeatherPagerAdapter pagerAdapter;
    /**
     * While true, checkLocationPermission reloads; onActivityResult sets it false for request 0,
     * so the next check only sets it back to true and returns without touching the list.
     */
    private boolean skipReload = true;
    /**
     * Replaced by each queryCities call; saveLocationCity and createCityByName use whichever
     * instance the last query left, so a query must have run before them, as
     * checkLocationPermission ensures.
     */
    private CityDao cityDao;
    /**
     * Set by showCities when any stored city is the location city; because the query sorts
     * isLocation first, that city is then at index 0, which the tab styling relies on.
     */
    private boolean hasLocationCity = false;

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(NewThirdFragment.this).init();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_third_new, container, false);
    }

    @Override
    protected void initViews() {
        // 注册EventBus订阅者
        EventBus.getDefault().register(this);
        // The flag goes on the host activity's window, so the translucent status bar affects the
        // whole activity, not just this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        rootLayout = findView(R.id.root);
        addImgLayout = findView(R.id.addImg);
        addImgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), NewManagerCityActivity.class);
                // Request code 1 is handled in onActivityResult, which stores the returned postId
                // for the next showCities.
                startActivityForResult(intent, 1);
            }
        });
        cityNameView = findView(R.id.cityName);
        privacyTextView = findView(R.id.yxzc_tv);
        // The privacy entry stays hidden while CommonUtils.privacyEntryHidden is set.
        privacyTextView.setVisibility(CommonUtils.privacyEntryHidden ? View.GONE : View.VISIBLE);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.alert, null);
                // Not cancelable, so the dialog closes only through the button wired below.
                final Dialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
                        .setView(alertLayout).show();
                TextView titleTv = alertLayout.findViewById(R.id.tv_title);
                titleTv.setText("用户协议和隐私政策");
                TextView contentTv = alertLayout.findViewById(R.id.tv_content);
                contentTv.setText(R.string.calendar_content_privacy_protocol);
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
                TextView quitTv = alertLayout.findViewById(R.id.tv_quit);
                TextView sureTv = alertLayout.findViewById(R.id.tv_cancle);
                quitTv.setVisibility(View.GONE);
                sureTv.setText("好的");
                sureTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        tabLayout = findView(R.id.indicator);
        viewPager = findView(R.id.viewPager);
        pagerAdapter = new NewWeatherPagerAdapter(activity.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restyles the tab icons for the new page in one of three cases; tab 0 is assumed
                // to be the location tab whenever a location city exists.
                CityInfo city = cities.get(position);
                cityNameView.setText(city.getName());
                // The location page itself is selected: its icon is tinted black and every other
                // tab shows an unselected dot.
                if (city.isLocation()) {
                    View customView = tabLayout.getTabAt(0).getCustomView();
                    ImageView imageview = customView.findViewById(R.id.imageview);
                    imageview.setBackgroundResource(R.mipmap.ic_location);
                    imageview.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.black)));
                    for (int i = 1; i < tabLayout.getTabCount(); i++) {
                        View customView2 = tabLayout.getTabAt(i).getCustomView();
                        ImageView imageview2 = customView2.findViewById(R.id.imageview);
                        imageview2.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }
                } else if (hasLocationCity) {
                    View customView = tabLayout.getTabAt(0).getCustomView();
                    ImageView imageview = customView.findViewById(R.id.imageview);
                    imageview.setBackgroundResource(R.mipmap.ic_location);
                    imageview.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.t5)));
                    for (int i = 1; i < tabLayout.getTabCount(); i++) {
                        View customView2 = tabLayout.getTabAt(i).getCustomView();
                        ImageView imageview2 = customView2.findViewById(R.id.imageview);
                        imageview2.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }
                    View customView2 = tabLayout.getTabAt(position).getCustomView();
                    ImageView imageview2 = customView2.findViewById(R.id.imageview);
                    imageview2.setBackgroundResource(R.mipmap.ic_dot_selected);
                } else {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        View customView = tabLayout.getTabAt(i).getCustomView();
                        ImageView imageview = customView.findViewById(R.id.imageview);
                        imageview.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }
                    View customView = tabLayout.getTabAt(position).getCustomView();
                    ImageView imageview = customView.findViewById(R.id.imageview);
                    imageview.setBackgroundResource(R.mipmap.ic_dot_selected);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // refreshTabs later clears these tabs and adds its own custom-view tabs, one per city.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // The whole reload and location flow runs only when hosted by MainActivity.
        if (activity instanceof MainActivity) {
            checkLocationPermission();
        }
    }

    /**
     * 检查授权情况
     */
    private void checkLocationPermission() {
        if (!skipReload) {
            skipReload = true;
            return;
        }
        // Reloads from the database and shows the result even when it is empty, so the pager and
        // the "--" title reflect the current state before any prompting.
        cities.clear();
        cities.addAll(queryCities());
        showCities(cities);
        // Nothing stored yet, so a location is needed to have any city at all.
        if (cities.isEmpty()) {
            // 启动权限管理器
            // 定位当前所处位置需要此设备的位置信息权限，如不想授予权限请手动选择城市
            final SharedPreferences sp = getActivity().getSharedPreferences("showalert", Context.MODE_PRIVATE);
            // ok2 is written when the Permissions screen returned without RESULT_OK; ok_location
            // when the user declined the explanation dialog.
            boolean permissionDenied = sp.getBoolean("ok2", false);
            boolean dialogDeclined = sp.getBoolean("ok_location", false);
            // Either earlier refusal sends the user straight to manual search instead of prompting
            // again.
            if (permissionDenied || dialogDeclined) {
                Toast.makeText(getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getActivity(), NewQueryCityActivity.class));
                return;
            }
            // The Permissions screen receives the PERMISSIONS array under APP_PERMISSIONS and
            // answers through request code 0.
            final Intent intent = new Intent(getActivity(), Permissions.class);
            Bundle bundle = new Bundle();
            bundle.putStringArray("APP_PERMISSIONS", Permissions.PERMISSIONS);
            intent.putExtras(bundle);
            // The explanation dialog appears unless the permission is granted. In that case the
            // permission screen opens directly.
            if (Permissions.checkPermission("android.permission.ACCESS_FINE_LOCATION", getActivity()) != Permissions.STATE_GRANTED) {
                // The first listener handles declining: it persists ok_location and opens manual
                // search. The second proceeds to the permission screen.
                CommonUtils.showPermissionDialog(getContext(), getLayoutInflater(), getString(R.string.permission_access_fine_location_desc_title), getString(R.string.permission_access_fine_location_desc_content), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("ok_location", true);
                        editor.commit();
                        Toast.makeText(getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市!", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getActivity(), NewQueryCityActivity.class));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(intent, 0);
                    }
                });
            } else {
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the Permissions screen.
        if (requestCode == 0) {
            skipReload = false;
            if (resultCode == Activity.RESULT_OK) {
                // The helper is created once and reused, so later permission results only restart
                // it.
                if (locationHelper == null) {
                    locationHelper = new LocationHelper(getContext(), new LocationHelper.LocationCallback() {
                        @Override
                        public void onLocationStarted() {

                        }

                        @Override
                        public void onCityLocated(String cityName) {
                            CityInfo city = createCityByName(cityName);
                            // The located name is kept only if it matched a row in the city table
                            // and so got a postId; otherwise nothing is saved and the check is not
                            // rerun.
                            if (!TextUtils.isEmpty(city.getPostId())) {
                                saveLocationCity(city);
                                // Reruns the reload so the saved city appears; it passes through
                                // the skipReload gate like any other call.
                                checkLocationPermission();
                            }
                        }

                        @Override
                        public void onLocationFailed() {
                            // A failed location also reruns the check, which prompts again if the
                            // list is still empty and skipReload allows.
                            checkLocationPermission();
                        }
                    });
                }
                locationHelper.start();
            } else {
                // Permission refused: ok2 is persisted so later empty-list checks go straight to
                // manual search.
                final SharedPreferences sp = getActivity().getSharedPreferences("showalert", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("ok2", true);
                editor.commit();
                Toast.makeText(getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市并添加到主页!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getActivity(), NewQueryCityActivity.class));
            }
        } else if (requestCode == 1) {
            // No data means the management screen closed without choosing a city, so no page is
            // preselected.
            if (data == null) {
                // 未指定城市
                postId = null;
                return;
            }
            postId = data.getStringExtra("postId");
        }
    }

    protected void saveLocationCity(CityInfo city) {
        // Removes any earlier location row first, so at most one city carries isLocation=1.
        cityDao.delete("isLocation=?", new String[]{"1"});
        ContentValues values = new ContentValues();
        values.put("name", city.getName());
        values.put("postID", city.getPostId());
        values.put("refreshTime", 0L);
        values.put("isLocation", 1);
        // Appends after the remaining cities; with three stored non-location cities the index is
        // 3. The isLocation DESC sort still lists it first.
        values.put("orderIndex", queryCities().size());
        cityDao.insert(values);
    }

    protected CityInfo createCityByName(String cityName) {
        CityInfo city = new CityInfo();
        city.setName(cityName);
        // Exact-name lookup in the city table; the first matching row supplies postID, and with no
        // match the CityInfo is returned without one being set.
        Cursor cursor = cityDao.queryTable("city", new String[]{"postID"}, "name=?", new String[]{cityName}, null);
        if (cursor != null && cursor.moveToNext()) {
            city.setPostId(cursor.getString(cursor.getColumnIndex("postID")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return city;
    }

    /**
     * 查询所有存储的城市，已添加的
     *
     * @return 城市列表
     */
    protected List<CityInfo> queryCities() {
        // A fresh DAO per call; later writes in this fragment reuse this instance.
        cityDao = new CityDao(getActivity());
        // Location city first, then the user's order by orderIndex.
        Cursor cursor = cityDao.queryCities(null, null, null, "isLocation DESC, orderIndex ASC");
        return CityListParser.parseCities(cursor);
    }

    public void showCities(List<CityInfo> cities) {
        // Outside MainActivity the call is ignored entirely, leaving the previous pages in place.
        if (activity instanceof MainActivity) {
            this.cities = cities;
            hasLocationCity = false;
            int index = 0;
            // Scans for a location city and for the page to select; with cities [located A, B, C]
            // and postId equal to C's, index becomes 2. A null postId matches nothing, so index
            // stays 0.
            for (int i = 0; i < this.cities.size(); i++) {
                if (this.cities.get(i).isLocation()) {
                    hasLocationCity = true;
                }
                if (this.cities.get(i).getPostId().equals(postId)) {
                    index = i;
                }
            }
            pagerAdapter.setCities(this.cities);
            pagerAdapter.setSelectedPosition(index);
            // Keeps every city page alive once created instead of recreating neighbours while
            // swiping.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
            refreshTabs(index);
            // The requested selection is consumed here so a later reload falls back to the first
            // page.
            postId = null;
            if (this.cities.isEmpty()) {
                cityNameView.setText("--");
            } else {
                cityNameView.setText(this.cities.get(index).getName());
            }
        }
    }

    private void refreshTabs(int index) {
        // Rebuilds one tab per city: the first gets the location icon or a filled dot, the rest
        // unselected dots, and then the tab at index is selected.
        tabLayout.removeAllTabs();
        if (hasLocationCity) {
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.tab_location_selected);
            tabLayout.addTab(tab, true);
            for (int i = 1; i < cities.size(); i++) {
                TabLayout.Tab tab2 = tabLayout.newTab().setCustomView(R.layout.tab_dot_unselected);
                tabLayout.addTab(tab2, false);
            }
        } else {
            // The single-city and multi-city branches add the same first tab; only the loop
            // differs. An empty list also lands here and still gets one filled dot tab.
            if (cities.size() == 1) {
                TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.tab_dot_selected);
                tabLayout.addTab(tab, true);
            } else {
                TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.tab_dot_selected);
                tabLayout.addTab(tab, true);
                for (int i = 1; i < cities.size(); i++) {
                    TabLayout.Tab tab2 = tabLayout.newTab().setCustomView(R.layout.tab_dot_unselected);
                    tabLayout.addTab(tab2, false);
                }
            }
        }
        tabLayout.selectTab(tabLayout.getTabAt(index));
    }

    /**
     * 背景变更事件
     *
     * @param event 背景事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackgroundChange(BackgroundChangeEvent event) {
        // Delivered on the main thread, so the view can be changed directly.
        rootLayout.setBackgroundResource(event.getBackgroundRes());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解绑定Eventbus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page-end analytics event, paired with the page-start event in onResume under the same
        // name.
        MobclickAgent.onPageEnd("NewThirdFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NewThirdFragment");
    }
}
