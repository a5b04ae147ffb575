/*
 * Lists saved cities with their parsed weather in a vertical list. The user can pick one, search
 * for a new one, or select several for deletion in an edit mode. Cities are loaded with location
 * rows first and then by orderIndex, and weatherMap is refilled in that order. weatherMap is
 * handed to CityManageAdapter once, so reloads update it in place. Check events from the adapter
 * collect positions in selected, which deleteSelected maps back to cities. Picking a city, or a
 * result from the search screen, ends this screen with result code 1.
 */
package com.lorvidor.calendar;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.CityManageAdapter;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class NewManagerCityActivity extends BaseActivity implements View.OnClickListener, CityManageAdapter.CheckedChangeListener {
    private TextView manageButton;
    private RecyclerView recyclerView;
    private CityManageAdapter adapter;
    private View searchLayout;
    private View deleteLayout;
    private ImageView deleteImage;
    private TextView deleteText;
    private boolean editing;
    /**
     * A single instance is refilled by reloadCities, so positions reported by the adapter index
     * into this list.
     */
    private List<CityInfo> cities = new ArrayList<>();
    /**
     * Insertion order follows cities, and a city whose stored weather fails JSON parsing maps to
     * null.
     */
    private LinkedHashMap<CityInfo, WeatherInfo> weatherMap = new LinkedHashMap<>();
    /**
     * Holds the positions checked in edit mode and is cleared each time edit mode is entered.
     */
    private Set<Integer> selected = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_city_manager_layout);
        ImmersionBar statusBarConfig = ImmersionBar.with(this);
        statusBarConfig.statusBarColor(R.color.t6);
        statusBarConfig.statusBarDarkFont(true);
        statusBarConfig.init();
        initViews();
        reloadCities();
    }

    /**
     * Uses t10 when nothing is selected and t11 otherwise, on both the label and the icon tint, as
     * a cue whether deleting would do anything.
     */
    private void updateDeleteButton() {
        if (selected.size() == 0) {
            int color = ContextCompat.getColor(this, R.color.t10);
            deleteText.setTextColor(color);
            deleteImage.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            int color = ContextCompat.getColor(this, R.color.t11);
            deleteText.setTextColor(color);
            deleteImage.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Deletes every selected city by postID before reloading, because reloadCities rebuilds cities
     * and the positions would no longer match. Edit mode is left afterwards. selected is not
     * cleared here, but enterEditMode clears it before it is used again.
     */
    private void deleteSelected() {
        if (selected.size() == 0) {
            return;
        }
        for (Integer index : selected) {
            CityInfo cityInfo = cities.get(index);
            cityDao.delete("postID=?", new String[] { cityInfo.getPostId() });
        }
        adapter.setEditMode(false);
        reloadCities();
        manageButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        deleteLayout.setVisibility(View.GONE);
        editing = false;
    }

    /**
     * Refuses to enter edit mode when already editing, when there are no cities, or when the only
     * city is the location city. These are the same cases in which reloadCities colors the manage
     * button t7.
     */
    private void enterEditMode() {
        if (editing) {
            return;
        }
        if (cities == null || cities.size() == 0) {
            return;
        }
        if (cities.size() == 1) {
            CityInfo cityInfo = cities.get(0);
            if (cityInfo.isLocation()) {
                return;
            }
        }
        editing = true;
        selected.clear();
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();
        manageButton.setTextColor(ContextCompat.getColor(this, R.color.t7));
        updateDeleteButton();
        deleteLayout.setVisibility(View.VISIBLE);
    }

    private void reloadCities() {
        cities.clear();
        cities.addAll(loadCities());
        // t7 marks the manage button as having nothing to manage: either no cities or only the
        // location city.
        if (cities.size() == 0 || (cities.size() == 1 && cities.get(0).isLocation())) {
            manageButton.setTextColor(ContextCompat.getColor(this, R.color.t7));
        } else {
            manageButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
        weatherMap.clear();
        for (CityInfo cityInfo : cities) {
            WeatherInfo weatherInfo = null;
            // A parse failure is swallowed, so one bad stored string leaves that city without
            // weather instead of stopping the reload.
            try {
                weatherInfo = WeatherInfo.parse(cityInfo.getWeatherInfo());
            } catch (JSONException exception) {
            }
            weatherMap.put(cityInfo, weatherInfo);
        }
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        manageButton = findViewById(R.id.manage);
        manageButton.setOnClickListener(this);
        searchLayout = findViewById(R.id.searchLayout);
        searchLayout.setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CityManageAdapter(this, weatherMap);
        adapter.setCheckedListener(this);
        // Tapping a city returns its postId under result code 1 and closes the screen.
        adapter.setClickListener(new CityManageAdapter.CityClickListener() {
            @Override
            public void onCityClick(int i, String postId) {
                Intent data = new Intent();
                data.putExtra("postId", postId);
                setResult(1, data);
                NewManagerCityActivity.this.finish();
            }
        });
        recyclerView.setAdapter(adapter);
        deleteLayout = findViewById(R.id.deleteLayout);
        deleteLayout.setOnClickListener(this);
        deleteImage = findViewById(R.id.deleteImage);
        deleteText = findViewById(R.id.deleteTv);
    }

    private void openSearch() {
        if (editing) {
            return;
        }
        Intent search = new Intent(this, NewQueryCityActivity.class);
        // Request code 1 pairs with the check in onActivityResult.
        startActivityForResult(search, 1);
    }

    /**
     * position is boxed to an Integer, so remove deletes that value from the set rather than
     * acting as an index.
     */
    @Override
    public void onCheckedChange(int position, boolean checked) {
        if (checked) {
            selected.add(position);
        }else {
            selected.remove(position);
        }
        updateDeleteButton();
    }

    /**
     * Sorts rows by isLocation descending, which puts location rows first, then by orderIndex
     * ascending. The list and weatherMap are shown in this order.
     */
    @Override
    protected List<CityInfo> loadCities() {
        return CityListParser.parseCities(cityDao.queryCities(null, null, null,
                "isLocation DESC, orderIndex ASC"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a search result with result code 1 and non-null data is passed on to this screen's
        // caller, after which this screen closes; otherwise the user stays here.
        if (requestCode == 1 && resultCode == 1) {
            if (data != null) {
                setResult(1, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back leaves edit mode first rather than closing, and the checked positions are not acted
        // on.
        switch (v.getId()) {
            case R.id.back:
                if (editing) {
                    adapter.setEditMode(false);
                    manageButton.setTextColor(ContextCompat.getColor(this, R.color.black));
                    deleteLayout.setVisibility(View.GONE);
                    editing = false;
                    adapter.notifyDataSetChanged();
                }else {
                    finish();
                }
                break;
            case R.id.manage:
                enterEditMode();
                break;
            case R.id.searchLayout:
                openSearch();
                break;
            case R.id.deleteLayout:
                deleteSelected();
        }
    }
}
