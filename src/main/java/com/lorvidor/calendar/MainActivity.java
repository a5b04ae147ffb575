/*
 * Hosts the main bottom-tab screen, whose tabs come from MainTab with fragment classes picked by
 * package name, plus a "today" control that pushes the current date to the visible fragment.
 * onCreate starts UpdateTask, which fetches a remote JSON config in the background and writes its
 * ad and holiday settings into AdConfig. UpdateTask then decides whether the cached holiday.json
 * is kept, downloaded again or deleted. When the remote version is above the installed
 * versionCode, it offers an update dialog that either installs a cached APK or starts
 * ApkDownloadTask. A connectivity receiver and a CityDao are opened in onCreate and released in
 * onDestroy.
 */
package com.lorvidor.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.fragment.BaseFragment;
import com.lorvidor.calendar.fragment.NewFirstFragment;
import com.lorvidor.calendar.fragment.NewSecondFragment;
import com.lorvidor.calendar.fragment.NewThird2Fragment;
import com.lorvidor.calendar.fragment.NewThirdFragment;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.ui.MyFragmentTabHost;
import com.lorvidor.calendar.util.ApkDownloadTask;
import com.lorvidor.calendar.util.CacheCleaner;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.HolidayDownloadTask;
import com.lorvidor.calendar.util.HttpClient;
import com.lorvidor.calendar.util.MainTab;
import com.lorvidor.calendar.util.NetworkChangeReceiver;
import com.lorvidor.calendar.util.SdkInitializer;
import com.lorvidor.calendar.util.UpdateInfo;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends AppCompatActivity implements TabHost.OnTabChangeListener {

    /**
     * Public static year bounds for other classes to read. Nothing in this class reads them.
     */
    public static int minYear = 1901;
    public static int maxYear = 2100;
    private FrameLayout bottomNavLayout;
    private MyFragmentTabHost tabHost;
    private NetworkChangeReceiver connectivityReceiver;
    protected CityDao dataManager;

    Toolbar toolbar;
    private LinearLayout todayLayout;
    private Button todayButton;

    /**
     * Date selection shared by setToday and getSelectedDate. set(year, month, day) changes only
     * the date fields, so the time-of-day fields keep the values from when the activity was
     * created.
     */
    private Calendar calendar = Calendar.getInstance();


    /**
     * Writes today's date into the shared calendar, then notifies the visible fragment. The month
     * is zero-based as in java.util.Calendar, so 5 March is passed as (year, 2, 5). The cast
     * requires every tab fragment to extend BaseFragment.
     */
    private void setToday(){
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day);
        BaseFragment f = (BaseFragment) getCurrentFragment();
        f.onDateSelected(year, month, day);
    }

    /**
     * Deletes the cached holiday.json and resets the downloaded flag, so a later UpdateTask run
     * will fetch the file again. It returns true only when a file existed, and callers use that
     * result to decide whether to clear the cache as well.
     */
    private boolean clearHolidayFile(Context context){
        File data = CommonUtils.getDataFile(context, "data/holiday.json");
        if(data.exists()){
            System.out.println("delete holiday.json！");
            AdConfig.setHolidayNewDownloaded(false);
            data.delete();
            return true;
        }
        return false;
    }

    /**
     * Fetches the remote config on a background thread. onPostExecute runs on the main thread, so
     * it can write to AdConfig and show a dialog. A null response is treated as "no update" and
     * nothing else happens.
     */
    class UpdateTask extends AsyncTask<Void,Void,String>{
        private Context context;
        UpdateTask(Context context){
            this.context = context;
        }

        @Override
        protected String doInBackground(Void[] objects) {
            // The config file name is the package name, so each package build gets its own remote
            // config.
            String url = "https://static.updates.example/static/wifi/"+context.getPackageName()+".json";
            return HttpClient.get(url);
        }

        @Override
        protected void onPostExecute(String s) {
            if(s==null){
                System.out.println("没有更新！");
            }else {
                System.out.println(s);
                try {
                    // The old year has to be read before setHolidayYear overwrites it below,
                    // otherwise a rise in the holiday year could not be detected.
                    int oldYear = AdConfig.getHolidayYear();
                    JSONObject json = new JSONObject(s);

                    Log.d("LoadTask", "json:" + json);
                    AdConfig.init(context);
                    // optString and optInt return "" or 0 for missing keys, so a key absent from
                    // the response clears the stored value or turns the flag off. For example, a
                    // missing "hasAD" leads to setHasAd(false).
                    AdConfig.setAppId(json.optString("APPID"));
                    AdConfig.setNativeExpressPosId(json.optString("NativeExpressPosID"));
                    AdConfig.setSplashPosId(json.optString("SplashPosID"));
                    AdConfig.setRedOutside(json.optInt("redOutside") == 1);
                    AdConfig.setRedUrl(json.optString("redUrl"));
                    AdConfig.setHasAd(json.optInt("hasAD") == 1);
                    // TT ads are enabled only when the remote flag is 1 and TTAdSdk reports ready
                    // at this moment.
                    AdConfig.setUseTtAd(json.optInt("useTTAD") == 1 && TTAdSdk.isSdkReady());
                    AdConfig.setAdInitInterval(json.optInt("adInitInterval"));
                    AdConfig.setAdShowInterval(json.optInt("adShowInterval"));
                    AdConfig.setHasRedPacket(json.optInt("hasredpacket") == 1);
                    AdConfig.setHasHolidayNew(json.optInt("hasHolidayNew") == 1);
                    AdConfig.setHolidayUrl(json.optString("holidayUrl"));
                    AdConfig.setHolidayYear(json.optInt("holidayYear"));
                    AdConfig.setHolidayVersion(json.optInt("holidayVersion"));
                    AdConfig.setTtAppId(json.optString("TTAppId"));
                    AdConfig.setTtAppName(json.optString("TTAppName"));
                    AdConfig.setTtBannerId(json.optString("TTBannerId"));
                    AdConfig.setTtSplashId(json.optString("TTSplashId"));
                    AdConfig.setTtFullScreenId(json.optString("TTFullScreenId"));
                    AdConfig.setTtHalfScreenId(json.optString("TTHalfScreenId"));
                    AdConfig.setTtNativeExpressId(json.optString("TTNativeExpressId"));
                    AdConfig.setTtBanner320x50Id(json.optString("TTBannerId_320_50"));
                    AdConfig.setTtBanner300x75Id(json.optString("TTBannerId_300_75"));
                    AdConfig.setTtBanner300x200Id1(json.optString("TTBannerId_300_200_1"));
                    AdConfig.setTtBanner300x200Id2(json.optString("TTBannerId_300_200_2"));
                    AdConfig.setTtBanner300x200Id3(json.optString("TTBannerId_300_200_3"));
                    AdConfig.setTtBanner300x200Id4(json.optString("TTBannerId_300_200_4"));
                    AdConfig.setBannerPosId(json.optString("BannerPosID"));
                    final UpdateInfo info = new UpdateInfo();
                    info.url = json.optString("url");
                    info.content = json.optString("content");
                    info.version = json.optInt("version");
                    info.versionName = json.optString("versionName");
                    info.isForce = json.optInt("isforce");
                    info.size = json.optLong("size");
                    // If the stored holiday year was N and the server now sends N+1, the cached
                    // file for the older year is deleted here before the version checks below.
                    if(oldYear < AdConfig.getHolidayYear()){// year
                        System.out.println("year delete！");
                        clearHolidayFile(context);
                    }
                    // Falls back to 1 if the versionCode lookup fails. The same value is compared
                    // with both holidayVersion and the update version below.
                    int version = 1;
                    try {
                        version = context.getPackageManager().
                                getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println(info);
                    // Holiday data is kept or refreshed only when the remote holidayVersion is at
                    // least the installed versionCode. For example, holidayVersion 5 against an
                    // installed 7 goes to the else branch and deletes the cache.
                    if(AdConfig.getHolidayVersion() >= version){
                        if(AdConfig.isHasHolidayNew()) {
                            // The holiday file is downloaded again unless three things all hold:
                            // the downloaded flag is set, the file exists, and its text parses as
                            // a JSON object. Any failure along that chain leaves downloadNew true.
                            boolean downloadNew = true;
                            if(AdConfig.isHolidayNewDownloaded()) {
                                File data = CommonUtils.getDataFile(context, "data/holiday.json");
                                if (data.exists()) {
                                    String result = CommonUtils.readFileToString(data);
                                    if(result!=null) {
                                        try {
                                            new JSONObject(result);
                                            System.out.println("exists！");
                                            downloadNew=false;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            if(downloadNew) {
                                System.out.println("not exists！");
                                new HolidayDownloadTask(AdConfig.getHolidayUrl(), context).execute();
                            }
                        }else{
                            System.out.println("not hasnew delete！");
                            // The cache is cleared only when a holiday file was actually deleted.
                            // When nothing was there, nothing else is removed.
                            if(clearHolidayFile(context)) {
                                CacheCleaner.clearCache(context, true);
                            }
                        }
                    }else{
                        System.out.println("version delete！");
                        if(clearHolidayFile(context)) {
                            CacheCleaner.clearCache(context, true);
                        }
                    }
                    // Builds with the offline flag force ads on and switch to the offline APK size
                    // and URL. If the server's "isoffline" is 0 or missing, these builds return
                    // here and show no update dialog.
                    if(CommonUtils.isOffline){
                        AdConfig.setHasAd(true);
                        info.size = json.optLong("offlinesize");
                        info.url = json.optString("offlineurl");
                        if(json.optInt("isoffline")==0){
                            return;
                        }
                    }
                    // The dialog appears only when the remote version is strictly greater than the
                    // installed one. For example, installed 12 and remote 12 returns here.
                    if(version >= info.version) return;
                    // A finished or destroyed activity has no window for the dialog; the activity
                    // created in its place asks again from its own onCreate
                    if(isFinishing() || isDestroyed()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("发现新版本" + info.versionName);
                    builder.setMessage(info.content);
                    builder.setCancelable(false);
                    builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cached APK that is checked depends on the offline flag, so the
                            // two build types never share an update file.
                            String update_file = "update/calendar.apk";
                            if(CommonUtils.isOffline){
                                update_file = "update/calendaroffline.apk";
                            }
                            File file = CommonUtils.getDataFile(context, update_file);
                            String path = file.getAbsolutePath();
                            // Three cases start ApkDownloadTask: the file is missing,
                            // getPackageArchiveInfo cannot parse it (pi is null), or its
                            // versionCode is below info.version. For example, a cached APK of 11
                            // against a remote 12 is downloaded again. Only a cached APK at or
                            // above the remote version is handed to the installer.
                            if(!file.exists()){
                                new ApkDownloadTask(MainActivity.this, info).execute();
                                dialog.dismiss();
                                return;
                            }
                            PackageManager pm = getPackageManager();
                            PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                            if(pi==null){
                                new ApkDownloadTask(MainActivity.this, info).execute();
                                dialog.dismiss();
                                return;
                            }
                            ApplicationInfo appInfo = pi.applicationInfo;
                            appInfo.sourceDir = path;
                            appInfo.publicSourceDir = path;
                            if (pi.versionCode >= info.version) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                File apkFile = new File(path);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    uri = FileProvider.getUriForFile(context,
                                            context.getPackageName() + ".fileprovider", apkFile);
                                } else {
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    uri = Uri.fromFile(apkFile);
                                }
                                i.setDataAndType(uri, "application/vnd.android.package-archive");
                                context.startActivity(i);
                            } else {
                                new ApkDownloadTask(MainActivity.this, info).execute();
                            }
                            dialog.dismiss();
                        }
                    });
                    // The Cancel button is offered only when isforce is 0. For a forced update,
                    // the update button is the only button on the dialog.
                    if(info.isForce==0) {
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }else{
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // For a forced update, cancelling the dialog finishes the activity
                                // and ends the process.
                                finish();
                                System.exit(0);
                            }
                        });
                    }
                    builder.create().show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the fragment by the tag of the selected tab, which is the TabSpec tag built in
     * setupTabs. The result can be null before any tab has been added.
     */
    private Fragment getCurrentFragment(){
        return getSupportFragmentManager()
                .findFragmentByTag(tabHost.getCurrentTabTag());
    }


    private void setupTabs() {
        // For the first three MainTab entries, the fragment class is replaced according to package
        // name, and calendar packages and weather packages get different tab orders.
        // setFragmentClass changes the enum constant itself, so the choice applies across the
        // whole process. Packages not listed keep MainTab's default classes.
        for(int i = 0, len = MainTab.values().length; i < len; i++) {
            MainTab mainTab = MainTab.values()[i];
            if(i==0&&(getPackageName().equals("com.enneahedron.calendar")
                    ||getPackageName().equals("com.lorvidor.calendar")
                    ||getPackageName().equals("com.dimension.calendar")
                    ||getPackageName().equals("com.pomelo.calendar"))){
                mainTab.setFragmentClass(NewFirstFragment.class);
            }
            if(i==0&&(getPackageName().equals("com.enneahedron.weather")
                    ||getPackageName().equals("com.lorvidor.weather"))){
                mainTab.setFragmentClass(NewThirdFragment.class);
            }
            if(i==0&&(getPackageName().equals("com.dimension.weather")
                    ||getPackageName().equals("com.pomelo.weather"))){
                mainTab.setFragmentClass(NewThird2Fragment.class);
            }
            if(i==1&&(getPackageName().equals("com.enneahedron.calendar")
                    ||getPackageName().equals("com.lorvidor.calendar")
                    ||getPackageName().equals("com.dimension.calendar")
                    ||getPackageName().equals("com.pomelo.calendar"))){
                mainTab.setFragmentClass(NewSecondFragment.class);
            }
            if(i==1&&(getPackageName().equals("com.enneahedron.weather")
                    ||getPackageName().equals("com.lorvidor.weather")
                    ||getPackageName().equals("com.dimension.weather")
                    ||getPackageName().equals("com.pomelo.weather"))){
                mainTab.setFragmentClass(NewFirstFragment.class);
            }
            if(i==2&&(getPackageName().equals("com.enneahedron.calendar")
                    ||getPackageName().equals("com.lorvidor.calendar"))){
                mainTab.setFragmentClass(NewThirdFragment.class);
            }
            if(i==2&&(getPackageName().equals("com.dimension.calendar")
                    ||getPackageName().equals("com.pomelo.calendar"))){
                mainTab.setFragmentClass(NewThird2Fragment.class);
            }
            if(i==2&&(getPackageName().equals("com.enneahedron.weather")
                    ||getPackageName().equals("com.lorvidor.weather")
                    ||getPackageName().equals("com.dimension.weather")
                    ||getPackageName().equals("com.pomelo.weather"))){
                mainTab.setFragmentClass(NewSecondFragment.class);
            }
            // The tag is the localized tab name followed by this activity's toString(). This keeps
            // tags distinct per activity instance while still containing the name, which
            // onTabChanged checks.
            TabHost.TabSpec tab = tabHost.newTabSpec(getString(mainTab.getNameRes())+toString());
            View tabView = View.inflate(MainActivity.this, R.layout.tab_indicator, null);
            TextView tabName = tabView.findViewById(R.id.tab_title);
            ImageView tabIcon = tabView.findViewById(R.id.iv_user_flow_icon);
            TextView tabMes = tabView.findViewById(R.id.tab_mes);
            tabIcon.setImageDrawable(getResources().getDrawable(mainTab.getIconRes()));
            // Only the first tab's badge shows today's day of the month, for example "5". It is
            // set once, when the tabs are built.
            if(i==0){
                Calendar today = Calendar.getInstance();
                int date = today.get(Calendar.DAY_OF_MONTH);
                tabMes.setText(""+date);
            }
            tabName.setText(getString(mainTab.getNameRes()));
            tab.setIndicator(tabView);
            tabHost.addTab(tab, mainTab.getFragmentClass(), null);
        }
    }

    /**
     * 初始化底部tab
     */
    private void initTabHost() {
        bottomNavLayout = findViewById(R.id.bottomNav);
        tabHost = findViewById(R.id.mytabhost);
        // setup must run before any addTab call. R.id.flMainContainer is the container where the
        // tab fragments are swapped in.
        tabHost.setup(this, getSupportFragmentManager(), R.id.flMainContainer);
        // 通过代码实现隐藏网格线的效果
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        // 初始化
        setupTabs();
        // 默认第一个
        tabHost.setCurrentTab(0);
        // 监听TabHost切换
        tabHost.setOnTabChangedListener(this);

        bottomNavLayout.setBackgroundResource(R.color.calendar_bg_color);
    }

    /**
     * Besides returning the date, this re-sends the stored date to the visible fragment on every
     * call. It returns the shared Calendar instance, so a caller that changes it also changes this
     * activity's selection.
     */
    public Calendar getSelectedDate(){
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        BaseFragment f = (BaseFragment) getCurrentFragment();
        f.onDateSelected(year, month, day);
        return calendar;
    }

    /**
     * Calls made before initTabHost has created the tab host are ignored.
     */
    public void selectTab(int i){
        if(tabHost!=null) {
            tabHost.setCurrentTab(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // onPostExecute is posted to the main thread, so it cannot run until onCreate has
        // returned. By then the tabs and all views are set up.
        new UpdateTask(this).execute();
        SdkInitializer.init(getApplication());

        CityListParser.init(this);
        ImmersionBar.with(this).init();

        toolbar = findViewById(R.id.toolbar);
        todayLayout = findViewById(R.id.llTitleToday);
        todayLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setToday();
            }
        });
        todayButton = findViewById(R.id.btTitleToday);
        todayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setToday();
            }
        });

        // 初始化TabHost
        initTabHost();

        // The receiver is registered only for the listed package names. For any other package,
        // connectivityReceiver stays null, and onDestroy checks for that.
        if(getPackageName().equals("com.enneahedron.calendar")
                ||getPackageName().equals("com.lorvidor.calendar")
                ||getPackageName().equals("com.dimension.calendar")
                ||getPackageName().equals("com.pomelo.calendar")
                ||getPackageName().equals("com.enneahedron.weather")
                ||getPackageName().equals("com.lorvidor.weather")
                ||getPackageName().equals("com.dimension.weather")
                ||getPackageName().equals("com.pomelo.weather")) {
            //实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new NetworkChangeReceiver();
            registerReceiver(connectivityReceiver, intentFilter);
        }
        // Created last in onCreate. onDestroy closes it without a null check, so it depends on
        // onCreate having run to the end.
        dataManager = new CityDao(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.close();
        AdHelper.releaseBanner(this);
        // The receiver is unregistered only when onCreate registered it, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if(connectivityReceiver!=null){
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press finishes the activity and ends the process instead of using the
        // default back handling. Repeat events from a held key go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume are paired here to report this screen, matching the manual page
        // mode set in CalendarApp.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onTabChanged(String tabId) {

        // Marks only the current tab's indicator view as selected, so its selected state follows
        // the active tab.
        final int tabCount = tabHost.getTabWidget().getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            if (i == tabHost.getCurrentTab()) {// 选中
                view.setSelected(true);
            } else {// 不选中
                view.setSelected(false);
            }
        }
        supportInvalidateOptionsMenu();
        // tabId is the TabSpec tag from setupTabs, and the calendar tab is found by its name
        // appearing in that tag. Both branches hide the toolbar; only the bottom bar background
        // differs.
        if(tabId.contains("日历")){
            toolbar.setVisibility(View.GONE);
            bottomNavLayout.setBackgroundResource(R.color.calendar_bg_color);
        }else{
            toolbar.setVisibility(View.GONE);
            bottomNavLayout.setBackgroundResource(android.R.color.transparent);
        }
    }
}
