/*
 * Shows one city's weather in a swipe-to-refresh list whose header holds current conditions,
 * taking the city from the fragment arguments. A RefreshTask chooses in the background between
 * JSON cached on the city and a network fetch, which is written back to the city table with its
 * refresh time. The result then fills the header and adapter through showWeather. View creation,
 * visibility changes and swipes schedule refreshIfNeeded or startRefresh on a Handler, and the
 * userVisible, viewReady and dataLoaded flags decide whether a refresh runs. While the page is
 * visible, the latest weather and a background resource are posted on the default EventBus.
 */
package com.lorvidor.calendar.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvidor.calendar.MainActivity;
import com.lorvidor.calendar.model.BackgroundChangeEvent;
import com.lorvidor.calendar.model.CityDao;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.ScaleImageView;
import com.lorvidor.calendar.util.ApiClient;
import com.lorvidor.calendar.util.BackgroundTask;
import com.lorvidor.calendar.util.NetworkUtils;
import com.lorvidor.calendar.util.SaveStateHelper;
import com.lorvidor.calendar.util.TaskAttachListener;
import com.lorvidor.calendar.util.WeatherAdapter;
import com.lorvidor.calendar.util.WeatherException;
import com.lorvidor.calendar.util.WeatherUtil;
import com.pomelo.weather.R;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class NewWeatherFragment extends Fragment implements TaskAttachListener, SwipeRefreshLayout.OnRefreshListener {

    /** Stages of a refresh, as the RefreshTask reports them to updateRefreshStatus. */
    public enum RefreshStatus {
        prepare, success, canceled, falid, finished
    }

    private ListView listView;

    private WeatherAdapter adapter;

    private MainActivity activity;

    private CityDao cityDao;

    private SwipeRefreshLayout refreshLayout;

    private View rootView;

    private View headerView;

    private TextView temperatureView, airQualityView, highLowView, dateTimeView;

    private ScaleImageView weatherPicView;

    private CityInfo cityInfo;

    private WeatherInfo weatherInfo;

    /**
     * Mirrors the last setUserVisibleHint value; it gates shouldRefresh, the failure toast in
     * showWeather and the EventBus posts.
     */
    private boolean userVisible = false;

    /**
     * True only from the first inflation in onCreateView until onDestroyView; refreshIfNeeded does
     * nothing while it is false.
     */
    private boolean viewReady = false;

    /**
     * Set by showWeather after a non-null result and cleared whenever the view is created or
     * destroyed; once set, refreshIfNeeded refreshes only when shouldRefresh reports stale data.
     */
    private boolean dataLoaded = false;

    /**
     * Created in onCreate, so attach must not run before it.
     */
    private SaveStateHelper stateSaver;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * every Runnable below runs there.
     */
    private Handler handler = new Handler();

    /**
     * One shared instance, so removeCallbacks can drop a pending check before a new one is posted
     * and at most one stays queued.
     */
    private Runnable refreshIfNeededTask = new Runnable() {
        @Override
        public void run() {
            refreshIfNeeded();
        }
    };

    /**
     * Checks the current state first so repeated posts do not call setRefreshing again with the
     * same value.
     */
    Runnable showRefreshingTask = new Runnable() {

        @Override
        public void run() {
            if (!refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(true);
        }
    };

    Runnable hideRefreshingTask = new Runnable() {

        @Override
        public void run() {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
        }
    };

    public void onRefreshHook() {

    }


    /**
     * Keyed by the city's postId and registered with this fragment as its TaskAttachListener; the
     * Boolean parameter is the force flag.
     */
    class RefreshTask extends BackgroundTask<Boolean, Void, WeatherInfo> {

        public RefreshTask(String id) {
            super(id, NewWeatherFragment.this);
        }

        @Override
        protected void onError(WeatherException e) {
            super.onError(e);
            // The exception message becomes extraInfo and is appended to the failure toast.
            updateRefreshStatus(RefreshStatus.falid, e.getMessage());
        }

        @Override
        protected void onEnd() {
            super.onEnd();
            updateRefreshStatus(RefreshStatus.finished, null);
        }

        @Override
        protected void onBegin() {
            super.onBegin();
            updateRefreshStatus(RefreshStatus.prepare, null);
        }

        @Override
        protected void onSuccess(WeatherInfo v) {
            super.onSuccess(v);
            // Fills the views before the success status schedules the spinner to hide.
            showWeather(v);
            updateRefreshStatus(RefreshStatus.success, null);
        }

        @Override
        public WeatherInfo computeInBackground(Boolean... params)
                throws WeatherException {
            adapter.inflateViews();
            // startRefresh always supplies one value; onRefresh and refreshIfNeeded pass true, so
            // on those paths the network is tried.
            boolean force = params[0];

            WeatherInfo result = null;
            if (!shouldRefresh() && !force) {
                //加载缓存里的天气数据
                result = loadFromCache();
            } else {
                //网络下载数据
                try {
                    // Any exception here, including noneNetwork or a JSON error, leaves result
                    // null so the cache is used instead.
                    result = fetchFromNetwork();
                } catch (Exception e) {
                }
                if (result == null) {
                    result = loadFromCache();
                }
            }
            if (result == null) {
                result = loadFromCache();
            }
            return result;
        }

    }


    /**
     * 刷新完成,更新界面
     */
    private void showWeather(WeatherInfo weatherInfo) {
        // A null result means both network and cache gave nothing; a hidden page waits quietly
        // until it shows and fetches.
        if (weatherInfo == null) {
            if (userVisible) {
                Toast.makeText(activity, "刷新失败...", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {

            // Marks the page loaded so later visibility changes refresh only when the cache is
            // stale.
            dataLoaded = true;

            adapter.setCityInfo(cityInfo);
            adapter.setWeatherInfo(weatherInfo);

            //更新主界面
            temperatureView.setText(weatherInfo.getTemperature() + "℃");
            airQualityView.setText("空气" + WeatherUtil.getAirQualityLevel(weatherInfo));

            highLowView.setText(WeatherUtil.formatTempRange(weatherInfo.getHighTemp(),
                    weatherInfo.getLowTemp()));
            dateTimeView.setText(WeatherUtil.getTodayDateText());

            weatherPicView.setBackgroundResource(WeatherUtil.getBigWeatherIconRes(weatherInfo
                    .getWeatherType()));

            // Kept so setUserVisibleHint can repost this weather when the page becomes visible
            // later.
            this.weatherInfo = weatherInfo;

            if (userVisible) {
                EventBus.getDefault().post(weatherInfo);
                BackgroundChangeEvent e = new BackgroundChangeEvent();
                e.setBackground(WeatherUtil.getBigBackgroundRes(weatherInfo.getWeatherType()));
                EventBus.getDefault().post(e);
            }

        }
    }



    /**
     * Returns 0 when no row matches postId, which makes shouldRefresh treat the data as stale,
     * since now minus 0 exceeds both thresholds. The cursor is closed after the single read.
     */
    private long queryRefreshTime(String postId) {
        long result = 0;
        Cursor c = cityDao.queryCities(new String[]{"refreshTime"},
                "postID=?", new String[]{postId}, null);
        if (c.moveToFirst()) {
            result = c.getLong(c
                    .getColumnIndex("refreshTime"));
        }
        c.close();
        return result;
    }

    /**
     * Loads cityInfo lazily from the "city" argument before querying the table by its postId.
     */
    private long getCityRefreshTime() {
        if (cityInfo == null) {
            cityInfo = getArguments().getParcelable("city");
        }
        return queryRefreshTime(cityInfo.getPostId());
    }

    /**
     * The header is added before setAdapter, which older ListView versions require, and passing
     * false makes it unselectable.
     */
    private void initListView(View view) {
        refreshLayout = view
                .findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);
        listView = view.findViewById(R.id.drag_list);

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.weather_current_condition_new,
                null);
        bindWeatherViews(headerView);
        listView.addHeaderView(
                headerView, null, false);

        adapter = new WeatherAdapter(getContext());
        listView.setAdapter(adapter);

    }

    /**
     * Resolves the header widgets that showWeather writes into.
     */
    private void bindWeatherViews(View view) {
        temperatureView = view.findViewById(R.id.temperature);

        airQualityView = view
                .findViewById(R.id.airQuality);

        highLowView = view.findViewById(R.id.highLow);

        dateTimeView = view.findViewById(R.id.dateTime);

        weatherPicView = view.findViewById(R.id.weatherPic);
    }

    /**
     * Never refreshes a page the user cannot see or while offline. On TYPE_WIFI the cache is stale
     * after 30*60*1000 = 1,800,000 ms and on TYPE_MOBILE after 120*60*1000 = 7,200,000 ms. Any
     * other type never refreshes.
     */
    private boolean shouldRefresh() {
        if (!userVisible) {
            return false;
        }
        int networkType = NetworkUtils.getNetworkType(getActivity());
        if (networkType == NetworkUtils.TYPE_NONE) {
            return false;
        } else {
            long lastTime = getCityRefreshTime();
            if (networkType == NetworkUtils.TYPE_WIFI) {
                return System.currentTimeMillis() - lastTime > 30 * 60 * 1000;
            } else if (networkType == NetworkUtils.TYPE_MOBILE) {
                return System.currentTimeMillis() - lastTime > 120 * 60 * 1000;
            }
        }
        return false;
    }

    /**
     * Parses the weatherInfo JSON held on the cityInfo object; a parse that yields null falls
     * through to return null. A JSONException becomes a WeatherException with resultIllegal, which
     * propagates out of computeInBackground.
     */
    private WeatherInfo loadFromCache() throws WeatherException {
        if (cityInfo == null) {
            cityInfo = getArguments().getParcelable("city");
        }
        try {
            WeatherInfo weatherInfo = WeatherInfo.parse(cityInfo.getWeatherInfo());
            if (weatherInfo != null) {
                return weatherInfo;
            }
        } catch (JSONException e) {
            throw new WeatherException(
                    WeatherException.ErrorKind.resultIllegal.toString());
        }
        return null;
    }

    /**
     * Uses the city name for the request and the postId as the table key.
     */
    private WeatherInfo fetchFromNetwork() throws WeatherException,
            JSONException {
        // Fails fast with noneNetwork. computeInBackground catches this and falls back to the cache.
        if (NetworkUtils.getNetworkType(activity) == NetworkUtils.TYPE_NONE) {
            throw new WeatherException(
                    WeatherException.ErrorKind.noneNetwork.toString());
        }
        if (cityInfo == null) {
            cityInfo = getArguments().getParcelable("city");
        }
        String cityName = cityInfo.getName();
        String cityCode = cityInfo.getPostId();
        String body = ApiClient.getInstance().fetchWeather(cityName);
        // A null body returns null without touching the table, so computeInBackground falls back
        // to the cache.
        if (body == null) {
            return null;
        }
        // The raw body is stored before parsing, so it is kept even if parsing then throws a
        // JSONException, which computeInBackground catches.
        saveWeather(cityCode, body);
        return WeatherInfo.parse(body);
    }

    /**
     * Stores the city under "city", the key every lazy cityInfo load reads.
     */
    public static NewWeatherFragment newInstance(CityInfo city) {
        NewWeatherFragment f = new NewWeatherFragment();
        Bundle args = new Bundle();
        args.putParcelable("city", city);
        f.setArguments(args);
        return f;
    }

    /**
     * The first run after view creation always fetches; later runs return early unless the data is
     * stale. For example, if the page is loaded on Wi-Fi and was refreshed 20 minutes ago,
     * shouldRefresh is false and nothing starts.
     */
    private void refreshIfNeeded() {
        if(!viewReady){
            return;
        }
        if (dataLoaded) {
            if (!shouldRefresh()) {
                return;
            }
        }
        startRefresh(true);
    }

    /**
     * Each call starts a new task, keyed by the city's postId.
     */
    public void startRefresh(boolean force) {
        if (cityInfo == null) {
            cityInfo = getArguments().getParcelable("city");
        }
        new RefreshTask(cityInfo.getPostId()).execute(force);
    }

    /**
     * Writes the same timestamp to refreshTime and pubTime. The update is skipped only when the
     * stored time equals the current millisecond, for example when both are 1000.
     */
    protected void saveWeather(String postId, String weatherInfo) {
        final long refreshTime = System.currentTimeMillis();
        if (refreshTime != queryRefreshTime(postId)) {
            ContentValues values = new ContentValues();
            values.put("refreshTime", refreshTime);
            values.put("pubTime", refreshTime);
            values.put("weatherInfo",
                    weatherInfo);

            cityDao.update(values,
                    "postID=?", new String[]{postId});
        }
    }

    /**
     * Each branch removes its pending Runnable before posting, so repeated statuses never queue
     * duplicates. A hide is rescheduled by every later status, so the spinner hides 1000 ms after
     * the last one, for example after success followed by finished.
     */
    protected void updateRefreshStatus(RefreshStatus status, Serializable extraInfo) {
        if (status == RefreshStatus.prepare) {
            handler.removeCallbacks(showRefreshingTask);
            handler.post(showRefreshingTask);
        } else if (status == RefreshStatus.success) {
            handler.removeCallbacks(hideRefreshingTask);
            handler.postDelayed(hideRefreshingTask, 1000);
        } else if (status == RefreshStatus.canceled) {
            handler.removeCallbacks(hideRefreshingTask);
            handler.postDelayed(hideRefreshingTask, 1000);
        } else if (status == RefreshStatus.falid) {
            Toast.makeText(activity, "刷新失败..." + extraInfo, Toast.LENGTH_SHORT)
                    .show();
            handler.removeCallbacks(hideRefreshingTask);
            handler.postDelayed(hideRefreshingTask, 1000);
        } else if (status == RefreshStatus.finished) {
            handler.removeCallbacks(hideRefreshingTask);
            handler.postDelayed(hideRefreshingTask, 1000);
        }
    }

    @Override
    public void attach(BackgroundTask<?, ?, ?> task) {
        // Hands the task to stateSaver, which onCreate must already have created.
        stateSaver.attach(task);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaver = new SaveStateHelper();
        if (savedInstanceState != null) {
            // Restores the saved-state helper only when the fragment is being recreated.
            stateSaver.restore(savedInstanceState);
        }
        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        activity = (MainActivity) getActivity();
        cityDao = new CityDao(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is reused until onDestroyView clears it, so setup and the initial
        // refresh check happen once per inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.weather_fragment, container,
                    false);
            initListView(rootView);
            viewReady = true;
            dataLoaded = false;
            handler.removeCallbacks(refreshIfNeededTask);
            // Posted rather than called directly, so the check runs after onCreateView has
            // returned its view.
            handler.post(refreshIfNeededTask);
        }
        // 缓存的rootView需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes the next onCreateView inflate a new view and load the data again.
        rootView = null;
        viewReady = false;
        dataLoaded = false;
    }

    @Override
    public void onRefresh() {
        // A swipe always forces a network attempt.
        startRefresh(true);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (getUserVisibleHint()) {
            handler.removeCallbacks(refreshIfNeededTask);
            handler.postDelayed(refreshIfNeededTask, 500);
        } else {
            handler.removeCallbacks(refreshIfNeededTask);
        }

        if (weatherInfo != null) {
            if (isVisibleToUser) {
                EventBus.getDefault().post(weatherInfo);
                BackgroundChangeEvent e = new BackgroundChangeEvent();
                e.setBackground(WeatherUtil.getBigBackgroundRes(weatherInfo.getWeatherType()));
                EventBus.getDefault().post(e);
            }
        }
    }
}
