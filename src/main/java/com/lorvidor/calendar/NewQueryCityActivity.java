/*
 * Lets the user search the local city database, pick a hot city, locate the current city, and
 * either add a city to the stored list or open its weather trend screen. Each edit runs searchCity
 * on the UI thread, which matches cities by prefix, refills searchResults and posts the first
 * result to a HandlerThread. WeatherLoadCallback fetches that city's weather there, and
 * finishSearch returns to the UI thread to clear searching and run any keyword typed meanwhile.
 * addedCities is reloaded in onResume and marks which results and hot cities are already stored.
 * Trend screens use request code 2; a result of 1 with data is passed on to this activity's
 * caller, and this activity then finishes.
 */
package com.lorvidor.calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.CityItem;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.AdView;
import com.lorvidor.calendar.util.ApiClient;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.CommonUtils;
import com.lorvidor.calendar.util.HotCityAdapter;
import com.lorvidor.calendar.util.LocationHelper;
import com.lorvidor.calendar.util.Permissions;
import com.lorvidor.calendar.util.SearchResultAdapter;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NewQueryCityActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        AdapterView.OnItemClickListener, SearchResultAdapter.SearchResultListener {

    private View locationLayout;
    private TextView locationText;
    private EditText searchEdit;
    private View searchRecommendLayout;
    private View searchResultLayout;
    private GridView hotCityGrid;
    private RecyclerView resultRecyclerView;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Created in the constructor and started in onCreate; runs WeatherLoadCallback for each posted
     * message, one at a time, until onDestroy quits its looper.
     */
    private HandlerThread workerThread;
    /**
     * Built in onCreate after workerThread.start(), because getLooper() returns null for a thread
     * that has not started; searchCity posts to it, so it must exist before the first non-empty
     * search.
     */
    private Handler resultHandler;
    // Set while a search is running; further input waits in pendingKeyword until it finishes
    private boolean searching;
    private String pendingKeyword;

    /**
     * The stored location city, or the one just located; null while none is known, which makes a
     * tap on the location row start locating.
     */
    private CityInfo currentCity;
    private List<CityInfo> hotCities = new ArrayList<CityInfo>();
    /**
     * Cities already in the user's stored list, reloaded on every resume; its size is used as the
     * orderIndex of the next inserted city.
     */
    private List<CityInfo> addedCities = new ArrayList<CityInfo>();
    /**
     * Shared with searchResultAdapter, so it is refilled in place and changed only on the UI
     * thread; the worker's weather result is written back through runOnUiThread.
     */
    private List<CityItem> searchResults = new ArrayList<CityItem>();

    private SearchResultAdapter searchResultAdapter;
    private HotCityAdapter hotCityAdapter;
    private LocationHelper.LocationCallback locationCallback;

    public NewQueryCityActivity() {
        workerThread = new HandlerThread("getResult");
    }

    /**
     * Reads the stored cities whose isLocation column is "1" and returns the first one, or null
     * when there are none.
     */
    private CityInfo findLocationCity() {
        List<CityInfo> list = CityListParser.parseCities(cityDao.queryCities(null,"isLocation=?",
                new String[]{"1"},null));
        if (list.size() == 0) {
            return null;
        } else {
            return list.get(0);
        }
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        locationLayout = findViewById(R.id.locationLayout);
        searchRecommendLayout = findViewById(R.id.searchRecommendLayout);
        searchResultLayout = findViewById(R.id.searchResultLayout);

        searchEdit = findViewById(R.id.edittext);
        searchEdit.addTextChangedListener(this);

        adView = findViewById(R.id.adViewLayout);
        adContainer = findViewById(R.id.adView);

        // Tapping the right compound drawable clears the search text
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getCompoundDrawables() returns left, top, right and bottom in that order, so
                // index 2 is the clear icon at the right edge.
                Drawable drawable = searchEdit.getCompoundDrawables()[2];
                if (drawable == null) return false;
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) return false;
                // Hit test for the icon: with a width of 600, right padding of 20 and an icon
                // width of 40, a lift at x greater than 540 clears the text. Returning false in
                // every case lets the EditText still handle the touch itself.
                if (motionEvent.getX() > searchEdit.getWidth() - searchEdit.getPaddingRight() -
                        drawable.getIntrinsicWidth()) {
                    searchEdit.setText("");
                }
                return false;
            }
        });

        locationText = findViewById(R.id.locationTextView);
        currentCity = findLocationCity();
        if (currentCity == null) {
            locationText.setTextColor(ContextCompat.getColor(this,R.color.black));
            locationText.setText("未定位");
        } else {
            locationText.setTextColor(ContextCompat.getColor(this,R.color.black));
            locationText.setText(currentCity.getName());
        }

        locationCallback = new LocationHelper.LocationCallback() {
            @Override
            public void onLocationStarted() {
                locationText.setTextColor(ContextCompat.getColor(
                        NewQueryCityActivity.this,R.color.black));
                locationText.setText("定位中");
            }

            @Override
            public void onCityLocated(String cityName) {
                CityInfo city = findCityByName(cityName);

                // A located name whose post ID is empty has no weather data, so the city is not
                // saved and the label keeps its "locating" text.
                if (TextUtils.isEmpty(city.getPostId())) {
                    Toast.makeText(NewQueryCityActivity.this,
                            "暂时没有该城市的数据！请手动选择！",Toast.LENGTH_SHORT).show();
                } else {
                    // Saves the located city before adopting it as currentCity, so a later tap on
                    // the location row opens its trend screen.
                    saveLocationCity(city);
                    currentCity = city;
                    Toast.makeText(NewQueryCityActivity.this,
                            String.format(getResources().getString(R.string.get_location_scuess),
                                    cityName), Toast.LENGTH_SHORT).show();
                    locationText.setTextColor(ContextCompat.getColor(NewQueryCityActivity.this,R.color.t12));
                    locationText.setText(cityName);
                }
            }

            @Override
            public void onLocationFailed() {
                locationText.setTextColor(ContextCompat.getColor(
                        NewQueryCityActivity.this,R.color.black));
                locationText.setText("定位失败");
            }

        };

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any result other than STATE_GRANTED shows the explanation dialog; only its confirm
                // button opens the Permissions screen, the other button does nothing
                if (Permissions.checkPermission("android.permission.ACCESS_FINE_LOCATION",
                        NewQueryCityActivity.this) != Permissions.STATE_GRANTED) {
                    final Intent intent = new Intent(NewQueryCityActivity.this, Permissions.class);
                    final Bundle bundle = new Bundle();
                    bundle.putStringArray("APP_PERMISSIONS",Permissions.PERMISSIONS);
                    intent.putExtras(bundle);
                    CommonUtils.showPermissionDialog(NewQueryCityActivity.this,getLayoutInflater(),
                            getString(R.string.permission_access_fine_location_desc_title),
                            getString(R.string.permission_access_fine_location_desc_content),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(intent);
                                }
                            });
                } else {
                    // With the permission granted, a known city opens its trend screen; otherwise
                    // locating starts and locationCallback updates the label.
                    if (currentCity != null) {
                        Intent intent = new Intent(NewQueryCityActivity.this,RecentWeatherTrendActivity.class);
                        intent.putExtra("postID",currentCity.getPostId());
                        intent.putExtra("name",currentCity.getName());
                        intent.putExtra("pageType",1);
                        startActivityForResult(intent,2);
                    } else {
                        currentCity = null;
                        startLocation(locationCallback);
                    }
                }
            }
        });

        hotCityGrid = findViewById(R.id.gridview);
        hotCityGrid.setOnItemClickListener(this);

        resultRecyclerView = findViewById(R.id.recyclerview);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchResultAdapter = new SearchResultAdapter(this,searchResults);
        searchResultAdapter.setListener(this);
        resultRecyclerView.setAdapter(searchResultAdapter);
        resultRecyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));

        loadHotCities();

        AdHelper.showExpressBanner(NewQueryCityActivity.this, AdConfig.getTtBanner300x200Id3(),
                adContainer,adView,15, 0.6666667F);
    }

    /**
     * Linear scan comparing post IDs, so two CityInfo objects with the same post ID count as the
     * same city; an empty addedCities gives false.
     */
    private boolean isCityAdded(CityInfo cityInfo) {
        boolean isAdd = false;
        for(CityInfo city : addedCities) {
            if (cityInfo.getPostId().equals(city.getPostId())) {
                isAdd = true;
                break;
            }
        }
        return isAdd;
    }

    private void searchCity(String keyword) {
        // Clearing the box restores the recommendation view and the ad, and drops the pending
        // keyword so that a search finishing later does not rerun stale text.
        if (keyword.length() == 0) {
            searchRecommendLayout.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);
            pendingKeyword = null;
            return;
        }

        // Only the latest change typed while busy is kept, and searched once the search is done
        if (searching) {
            pendingKeyword = keyword;
            return;
        }

        searching = true;

        searchRecommendLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.GONE);

        // Prefix match on five columns: the keyword "be" becomes "be%" and matches any row whose
        // name, pinyin, py, phoneCode or areaCode starts with "be". The query runs synchronously
        // on the UI thread.
        Cursor cursor = cityDao.queryTable("city",null,
                "name LIKE ? OR pinyin LIKE ? OR py LIKE ? OR phoneCode LIKE ? OR areaCode LIKE ?",
                new String[]{keyword + "%",keyword + "%",
                        keyword + "%",keyword + "%",keyword + "%"},null);
        List<CityInfo> list = CityListParser.parseCities(cursor);

        searchResults.clear();
        for(int i = 0;i < list.size();i++) {
            CityInfo cityInfo = list.get(i);
            CityItem cityItem = new CityItem();
            cityItem.city = cityInfo;
            // The added flag reflects addedCities at the moment of the search; onAddClick updates
            // it afterwards.
            cityItem.added = isCityAdded(cityInfo);
            searchResults.add(cityItem);
        }
        searchResultAdapter.notifyDataSetChanged();

        // Load the weather of the first result on the worker thread
        if (searchResults.size() > 0) {
            CityInfo city = searchResults.get(0).city;
            Message message = Message.obtain();
            message.obj = city;
            resultHandler.sendMessage(message);
        } else {
            // With no results no message is posted, so the flag is cleared here; otherwise
            // finishSearch clears it once the worker is done.
            searching = false;
        }
    }

    /**
     * Called once from initViews; replaces hotCities in place and builds a fresh grid adapter over
     * it.
     */
    private void loadHotCities() {
        Cursor cursor = cityDao.queryTable("hotcity",null,null,null,null);
        hotCities.clear();
        hotCities.addAll(CityListParser.parseCities(cursor));
        hotCityAdapter = new HotCityAdapter(this,hotCities);
        hotCityGrid.setAdapter(hotCityAdapter);
        hotCityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, including setText("") from the clear icon, which takes the
        // empty-keyword branch of searchCity.
        searchCity(editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onAddClick(CityInfo cityInfo) {
        // The guard relies on CityInfo.equals, while the flag update below matches results by post
        // ID.
        if (addedCities.contains(cityInfo)) {
            Toast.makeText(this,"您已经添加过该城市哦！",Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put("name",cityInfo.getName());
        values.put("postID",cityInfo.getPostId());
        values.put("refreshTime",0L);
        values.put("isLocation",0);
        // Appends the city after those already stored: with 3 stored cities, the new row gets
        // orderIndex 3.
        values.put("orderIndex",addedCities.size());
        cityDao.insert(values);
        addedCities.add(cityInfo);
        // Every result with the same post ID is marked, so its add button changes once the adapter
        // is refreshed.
        for(CityItem cityItem : searchResults) {
            if (cityItem.city.getPostId().equals(cityInfo.getPostId())) {
                cityItem.added = true;
            }
        }

        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResultClick(CityInfo cityInfo) {
        Intent intent = new Intent(NewQueryCityActivity.this,RecentWeatherTrendActivity.class);
        intent.putExtra("postID",cityInfo.getPostId());
        intent.putExtra("name",cityInfo.getName());
        intent.putExtra("pageType",1);
        startActivityForResult(intent,2);
    }

    @Override
    public void onAddedClick(CityInfo cityInfo) {
        Intent intent = new Intent(NewQueryCityActivity.this,RecentWeatherTrendActivity.class);
        intent.putExtra("postID",cityInfo.getPostId());
        intent.putExtra("name",cityInfo.getName());
        intent.putExtra("pageType",1);
        startActivityForResult(intent,2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 with non-null data closes this screen and forwards the data to the
        // caller; any other result leaves it open.
        if (requestCode == 2 && resultCode == 1) {
            if (data != null) {
                setResult(1,data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back || id == R.id.cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_city_query_layout);
        ImmersionBar bar = ImmersionBar.with(this);
        bar.statusBarColor(R.color.white);
        bar.statusBarDarkFont(true);
        bar.init();

        // Views and adapters are set up before the worker thread starts and before resultHandler
        // exists.
        initViews();

        workerThread.start();

        resultHandler = new Handler(workerThread.getLooper(), new WeatherLoadCallback());
    }

    /**
     * Runs on the worker thread: fetches weather for the city in message.obj and on success stores
     * it on the first search result. Every exit clears searching through finishSearch; an empty or unparsable response
     * leaves the result without weather
     */
    private class WeatherLoadCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            WeatherInfo info = null;
            final CityInfo city = (CityInfo) message.obj;

            // The network fetch blocks only the worker thread, and further messages wait in its
            // queue.
            String json = ApiClient.getInstance().fetchWeather(city.getName());

            if ((json == null) || (json.length() == 0)) {
                finishSearch();
                return false;
            }

            try {
                info = WeatherInfo.parse(json);
            } catch (JSONException e) {
                info = null;
            }

            if (info == null) {
                finishSearch();
                return false;
            }

            final WeatherInfo weatherInfo = info;

            // The write goes through the UI thread because the adapter's list belongs to it. Index
            // 0 is still the posted city, since searchCity does not refill searchResults while
            // searching is set.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchResults.get(0).weather = weatherInfo;
                    searchResultAdapter.notifyDataSetChanged();
                    finishSearch();
                }
            });

            // Returning false lets the Handler run its own handleMessage afterwards, which a plain
            // Handler leaves empty.
            return false;
        }
    }

    /**
     * Clears searching on the UI thread, then searches the keyword typed meanwhile, if any
     */
    private void finishSearch() {
        // Posted to the UI thread so that searching and pendingKeyword are read and written only
        // there; the pending search re-enters searchCity, which may set searching again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searching = false;
                String keyword = pendingKeyword;
                pendingKeyword = null;
                if (keyword != null) {
                    searchCity(keyword);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdHelper.releaseBanner(this);
        // Quitting the looper ends the worker thread and discards any messages still queued.
        workerThread.getLooper().quit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes hotCities, the same list the grid adapter displays.
        String postId = hotCities.get(position).getPostId();
        String name = hotCities.get(position).getName();
        Intent intent = new Intent(NewQueryCityActivity.this,RecentWeatherTrendActivity.class);
        intent.putExtra("postID",postId);
        intent.putExtra("name",name);
        intent.putExtra("pageType",1);
        startActivityForResult(intent,2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so the added marks follow the stored list after returning from
        // another screen.
        addedCities.clear();
        addedCities.addAll(loadCities());
        // The location label changes to the t12 color when the location city is in the stored
        // list.
        if (currentCity != null && isCityAdded(currentCity)) {
            locationText.setTextColor(ContextCompat.getColor(this,R.color.t12));
        }
        // The hot city adapter receives the same list reference that is refilled above.
        hotCityAdapter.setAddedCities(addedCities);
    }
}
