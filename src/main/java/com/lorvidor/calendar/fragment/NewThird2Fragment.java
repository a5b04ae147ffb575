/*
 * Shows weather pages for the saved cities in a ViewPager, with a TabLayout whose custom tab icons
 * mark the location city and the selected page. onFragmentVisible calls loadCities, which reads
 * the cities from CityDao through queryCities (location city first), hands them to refreshCities
 * and rebuilds the tabs in setupTabs. When no city is stored, loadCities either sends the user to
 * manual city search or starts a permission activity. Its result comes back in onActivityResult,
 * which may locate the device, save the located city through buildCity and saveLocationCity, and
 * reload. The fields cities, hasLocationCity, skipNextLoad and pendingPostId carry state between
 * these steps, and background changes arrive over EventBus.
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

public class NewThird2Fragment extends BaseFragment {
    private View rootLayout;
    private ImageView backgroundView;
    private FrameLayout addButton;
    private TextView cityNameView;
    private TextView privacyView;
    private TabLayout indicator;
    private ViewPager viewPager;
    private NewWeatherPagerAdapter pagerAdapter;
    private CityDao cityDao;
    /**
     * Holds the cities shown by the pager; indices here match pager positions and tab indices,
     * which onPageSelected relies on.
     */
    private List<CityInfo> cities = new ArrayList();
    private LocationHelper locationHelper;
    /**
     * PostId returned by the city management screen (request code 1); the next refreshCities uses
     * it to choose the starting page and then clears it.
     */
    private String pendingPostId;

    /**
     * 是否有定位城市
     */
    private boolean hasLocationCity = false;

    /**
     * Rebuilds one tab per city, with a location icon or dots, then selects selectedIndex; e.g.
     * three cities with a location city and selectedIndex 2 give location, dot, dot, with the
     * third selected.
     */
    private void setupTabs(int selectedIndex) {
        indicator.removeAllTabs();
        // 有定位位置
        if (hasLocationCity){
            //定位城市后，第一个为定位城市
            indicator.addTab(indicator.newTab().setCustomView(R.layout.tab_location_selected), true);
            // 除了定位位置的其他城市
            for (int i = 1; i < cities.size(); i++) {
                indicator.addTab(indicator.newTab().setCustomView(R.layout.tab_dot_unselected), false);
            }
        }else {

            // 没有定位城市，且列表内只有一个城市
            if (cities.size() == 1) {
                indicator.addTab(indicator.newTab().setCustomView(R.layout.tab_dot_selected), true);
            } else if (cities.size() > 1) {  // 没有定位城市，列表内有多个城市

                // 没有定位城市，列表中第一个城市为选中状态
                indicator.addTab(indicator.newTab().setCustomView(R.layout.tab_dot_selected), true);
                // 其他城市图表
                for (int i = 1; i < cities.size(); i++) {
                    indicator.addTab(indicator.newTab().setCustomView(R.layout.tab_dot_unselected), false);
                }
            }
        }
        // Moves the selection off the first tab, which addTab(..., true) selected while building.
        indicator.selectTab(indicator.getTabAt(selectedIndex));
    }

    /**
     * Set to false only in onActivityResult for request code 0, so the first loadCities call after
     * the permission result returns early; that call may come from onFragmentVisible or from the
     * location callbacks.
     */
    private boolean skipNextLoad = true;  // 为false时跳过下一次加载

    /**
     * 从数据库查询城市信息列表并刷新，列表为空时引导用户添加城市
     */
    private void loadCities() {
        // The flag is set to false only after the permission request returns. The next call
        // then skips the query once and resets the flag, so the call after that loads normally.
        if (!skipNextLoad) {
            this.skipNextLoad = true;
            return;
        }
        // Refills the existing list in place, so refreshCities receives and reassigns this same
        // object.
        this.cities.clear();
        this.cities.addAll(this.queryCities());

        // 刷新城市列表
        this.refreshCities(this.cities);

        // 如果cities为空则需要去添加城市
        if (this.cities.isEmpty()) {
            // "ok2" is set when the permission activity returns a non-OK result, and "ok_location"
            // when the user takes the first dialog option; either one skips the permission flow
            // and goes straight to manual search.
            final SharedPreferences prefs = this.getActivity().getSharedPreferences("showalert", Context.MODE_PRIVATE);
            boolean permissionDenied = prefs.getBoolean("ok2", false);
            boolean dialogDeclined = prefs.getBoolean("ok_location", false);
            if (permissionDenied || dialogDeclined) {
                Toast.makeText(this.getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市!", Toast.LENGTH_LONG).show();
                Intent searchIntent = new Intent(this.getActivity(), NewQueryCityActivity.class);
                this.startActivity(searchIntent);
            } else {
                //检查定位权限状态
                final Intent intent = new Intent(this.getActivity(), Permissions.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("APP_PERMISSIONS", Permissions.PERMISSIONS);
                intent.putExtras(bundle);
                int permission = Permissions.checkPermission("android.permission.ACCESS_FINE_LOCATION", this.getActivity());
                // Any status other than STATE_GRANTED shows the explanation dialog first.
                // STATE_GRANTED launches the permission activity at once.
                if (permission != Permissions.STATE_GRANTED) {
                    // The first listener records the decline and opens manual search; the second
                    // launches the permission activity.
                    CommonUtils.showPermissionDialog(this.getContext(), this.getLayoutInflater(), this.getString(R.string.permission_access_fine_location_desc_title), this.getString(R.string.permission_access_fine_location_desc_content), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("ok_location", true);
                            editor.commit();
                            Toast.makeText(NewThird2Fragment.this.getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(NewThird2Fragment.this.getActivity(), NewQueryCityActivity.class);
                            NewThird2Fragment.this.startActivity(intent);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NewThird2Fragment.this.startActivityForResult(intent, 0);
                        }
                    });
                } else {
                    this.startActivityForResult(intent, 0);
                }
            }
        }
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).init();
    }

    @Override
    protected void initViews() {
        // Balanced by unregister in onDestroy; while registered, onBackgroundChange receives
        // events on the main thread.
        EventBus.getDefault().register(this);
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        this.rootLayout = this.findView(R.id.root);
        this.backgroundView = this.findView(R.id.bigBackground);
        this.addButton = this.findView(R.id.addImg);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NewThird2Fragment.this.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(NewThird2Fragment.this.getActivity(), NewManagerCityActivity.class);
                // Request code 1 makes onActivityResult read the "postId" extra chosen on the
                // management screen.
                NewThird2Fragment.this.startActivityForResult(intent, 1);
            }
        });
        this.cityNameView = this.findView(R.id.cityName);

        this.privacyView = this.findView(R.id.yxzc_tv);
        // The static flag decides whether the privacy entry is offered at all.
        this.privacyView.setVisibility(CommonUtils.privacyEntryHidden ? View.GONE : View.VISIBLE);

        this.privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View alertView = LayoutInflater.from(NewThird2Fragment.this.getActivity()).inflate(R.layout.alert, null);
                // The dialog is not cancelable, so the button wired below is the only way to close
                // it.
                final Dialog dialog = new AlertDialog.Builder(NewThird2Fragment.this.getActivity(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setView(alertView).show();
                ((TextView) alertView.findViewById(R.id.tv_title)).setText("用户协议和隐私政策");
                TextView contentView = alertView.findViewById(R.id.tv_content);
                contentView.setText(R.string.calendar_content_privacy_protocol);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                TextView quitView = alertView.findViewById(R.id.tv_quit);
                TextView okView = alertView.findViewById(R.id.tv_cancle);
                // Only one button remains: tv_cancle is relabelled as the confirm button and just
                // dismisses.
                quitView.setVisibility(View.GONE);
                okView.setText("好的");
                okView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        this.indicator = this.findView(R.id.indicator);
        this.viewPager = this.findView(R.id.viewPager);
        // Pages are hosted through the activity's support fragment manager.
        this.pagerAdapter = new NewWeatherPagerAdapter(this.activity.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);

        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position maps straight into cities, so the adapter's pages must stay in the same
                // order as this list.
                CityInfo selectedCity = NewThird2Fragment.this.cities.get(position);
                NewThird2Fragment.this.cityNameView.setText(selectedCity.getName());
                // Three cases: the location page is selected (tab 0 tinted black, all others plain
                // dots); a location city exists but another page is selected (tab 0 tinted t5,
                // selected dot marked); or no location city (all dots reset, selected dot marked).
                // E.g. [location, A, B] at position 2 takes the second branch.
                if (selectedCity.isLocation()) {
                    ImageView icon = NewThird2Fragment.this.indicator.getTabAt(0).getCustomView().findViewById(R.id.imageview);
                    icon.setBackgroundResource(R.mipmap.ic_location);
                    ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(NewThird2Fragment.this.getContext(), R.color.black));
                    icon.setBackgroundTintList(colorStateList);

                    for (int i = 1; i < NewThird2Fragment.this.indicator.getTabCount(); i++) {
                        icon = NewThird2Fragment.this.indicator.getTabAt(i).getCustomView().findViewById(R.id.imageview);
                        icon.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }

                } else if (NewThird2Fragment.this.hasLocationCity) {
                    ImageView icon = NewThird2Fragment.this.indicator.getTabAt(0).getCustomView().findViewById(R.id.imageview);
                    icon.setBackgroundResource(R.mipmap.ic_location);
                    ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(NewThird2Fragment.this.getContext(), R.color.t5));
                    icon.setBackgroundTintList(colorStateList);

                    for (int i = 1; i < NewThird2Fragment.this.indicator.getTabCount(); i++) {
                        icon = NewThird2Fragment.this.indicator.getTabAt(i).getCustomView().findViewById(R.id.imageview);
                        icon.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }
                    icon = NewThird2Fragment.this.indicator.getTabAt(position).getCustomView().findViewById(R.id.imageview);
                    icon.setBackgroundResource(R.mipmap.ic_dot_selected);
                } else {
                    // Tab 0 is a plain dot here, so the loop starts at 0.
                    for (int i = 0; i < NewThird2Fragment.this.indicator.getTabCount(); i++) {
                        ImageView icon = NewThird2Fragment.this.indicator.getTabAt(i).getCustomView().findViewById(R.id.imageview);
                        icon.setBackgroundResource(R.mipmap.ic_dot_unselected);
                    }
                    ImageView icon = NewThird2Fragment.this.indicator.getTabAt(position).getCustomView().findViewById(R.id.imageview);
                    icon.setBackgroundResource(R.mipmap.ic_dot_selected);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Links the tabs with page swipes so selecting either one moves the other.
        this.indicator.setupWithViewPager(this.viewPager);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_third_new2, container, false);
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // Cities are loaded only when hosted by MainActivity; refreshCities applies the same
        // check.
        if (this.activity instanceof MainActivity) {
            this.loadCities();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result of the permission activity. The LocationHelper is created once and reused on
        // later results.
        if (requestCode == 0) {
            this.skipNextLoad = false;
            if (resultCode == Activity.RESULT_OK) {
                if (this.locationHelper == null) {
                    this.locationHelper = new LocationHelper(this.getContext(), new LocationHelper.LocationCallback() {
                        @Override
                        public void onLocationStarted() {
                        }

                        @Override
                        public void onLocationFailed() {
                            // A failed location falls back to reloading whatever is stored.
                            NewThird2Fragment.this.loadCities();
                        }

                        @Override
                        public void onCityLocated(String city) {
                            CityInfo cityInfo = NewThird2Fragment.this.buildCity(city);
                            // buildCity finds the postId by name in the city table; if no row
                            // matches, nothing is saved or reloaded.
                            if (!TextUtils.isEmpty(cityInfo.getPostId())) {
                                NewThird2Fragment.this.saveLocationCity(cityInfo);
                                NewThird2Fragment.this.loadCities();
                            }

                        }
                    });
                }
                this.locationHelper.start();
            } else {
                // Recording "ok2" makes later empty-list loads skip the permission request and go
                // to manual search.
                SharedPreferences.Editor editor = this.getActivity().getSharedPreferences("showalert", Context.MODE_PRIVATE).edit();
                editor.putBoolean("ok2", true);
                editor.commit();
                Toast.makeText(this.getActivity(), "自动定位当前所处位置需要此设备的位置信息权限！如不想授予权限请手动选择城市并添加到主页!", Toast.LENGTH_LONG).show();
                Intent searchIntent = new Intent(this.getActivity(), NewQueryCityActivity.class);
                this.startActivity(searchIntent);
            }
        } else if (requestCode == 1) {
            // A null intent clears any pending selection; otherwise the extra (null if absent)
            // becomes the city to select on the next refresh.
            if (intent == null) {
                this.pendingPostId = null;
            } else {
                this.pendingPostId = intent.getStringExtra("postId");
            }
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onBackgroundChange(BackgroundChangeEvent event) {
        // Falls back to the root layout when there is no dedicated background view.
        if (this.backgroundView != null) {
            this.backgroundView.setBackgroundResource(event.getBackgroundRes());
        } else {
            this.rootLayout.setBackgroundResource(event.getBackgroundRes());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume under the same page name.
        MobclickAgent.onPageEnd("NewThirdFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NewThirdFragment");
    }

    /**
     * Relies on cityDao set by an earlier queryCities call. Deleting rows with isLocation=1 first
     * keeps this method from adding a second location row.
     */
    protected void saveLocationCity(CityInfo city) {
        this.cityDao.delete("isLocation=?", new String[]{"1"});
        ContentValues props = new ContentValues();
        props.put("name", city.getName());
        props.put("postID", city.getPostId());
        props.put("refreshTime", 0L);
        props.put("isLocation", 1);
        // Counted after the delete; e.g. two manual cities give orderIndex 2, yet isLocation DESC
        // still sorts this row first.
        props.put("orderIndex", this.queryCities().size());
        this.cityDao.insert(props);
    }

    protected CityInfo buildCity(String city) {
        CityInfo cityInfo = new CityInfo();
        cityInfo.setName(city);
        // Only the first matching row is read, and the cursor is closed whether or not a row was
        // found.
        Cursor cursor = this.cityDao.queryTable("city", new String[]{"postID"}, "name=?", new String[]{city}, null);
        if (cursor != null && cursor.moveToNext()) {
            cityInfo.setPostId(cursor.getString(cursor.getColumnIndex("postID")));
        }
        if (cursor != null) {
            cursor.close();
        }

        return cityInfo;
    }

    protected List<CityInfo> queryCities() {
        // Creates a new CityDao on each call; buildCity and saveLocationCity use the one stored
        // here.
        this.cityDao = new CityDao(this.getActivity());
        // Location rows come first, then rows by ascending orderIndex.
        return CityListParser.parseCities(this.cityDao.queryCities(null, null, null, "isLocation DESC, orderIndex ASC"));
    }

    public void refreshCities(List<CityInfo> cities) {
        if (this.activity instanceof MainActivity) {
            this.cities = cities;
            // Defaults to the first page; if several cities match pendingPostId, the last match
            // wins. The loop calls equals on each city's postId, so every city needs a non-null
            // postId.
            int selectedIndex = 0;
            this.hasLocationCity = false;

            // 是否有定位城市
            for(int i=0; i<cities.size();i++){
                if(cities.get(i).isLocation()){
                    this.hasLocationCity = true;
                }
                if (cities.get(i).getPostId().equals(this.pendingPostId)) {
                    // 拿到需要选中的城市在列表中的索引
                    selectedIndex = i;
                }
            }
            this.pagerAdapter.setCities(this.cities);
            this.pagerAdapter.setSelectedPosition(selectedIndex);
            // Keeps every page alive off screen; e.g. four cities give a limit of 3.
            this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount() - 1);
            this.setupTabs(selectedIndex);
            // Cleared so later refreshes open on index 0 unless a new postId arrives.
            this.pendingPostId = null;
            if (this.cities.isEmpty()) {
                this.cityNameView.setText("--");  // 没有城市时显示横杠
            } else {
                this.cityNameView.setText(this.cities.get(selectedIndex).getName());
            }
        }
    }
}
