/*
 * Older city picker: loads all cities, hot cities and stored cities from the database up front,
 * filters the full list through the adapter's Filter as the user types, and shows hot cities in a
 * grid that marks those already stored. Picking a city from the list or the grid inserts it into
 * the stored cities, returns it with RESULT_OK and finishes; a city already stored only shows a
 * toast. Locating starts on open when no location city is stored, starts again when the location
 * text is tapped, and is stopped in onStop. loadCityData must run before initViews, because the
 * adapters are built on its lists.
 */
package com.lorvidor.calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.util.CityListAdapter;
import com.lorvidor.calendar.util.CityListParser;
import com.lorvidor.calendar.util.LocationHelper;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class QueryCityActivity extends BaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private ImageView backImage;
	private TextView locationText;
	private EditText queryEdit;
	private ImageButton clearButton;
	private ListView cityListView;
	private GridView hotCityGrid;

	private LayoutInflater inflater;

	private List<CityInfo> allCities;
	private List<CityInfo> hotCities;
	private List<CityInfo> selectedCities;

	private CityListAdapter cityListAdapter;
	private HotCityGridAdapter hotCityAdapter;

	private Filter cityFilter;

    /**
     * On success, saves the city, relabels the location text and reloads selectedCities so the
     * grid can redraw its selection marks. On failure it only shows a toast.
     */
    LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationStarted() {
        }

        @Override
        public void onLocationFailed() {
            Toast.makeText(QueryCityActivity.this, "获取位置信息失败！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCityLocated(String cityName) {

            CityInfo city = findCityByName(cityName);

            if (TextUtils.isEmpty(city.getPostId())) {
                Toast.makeText(QueryCityActivity.this, "暂时没有该城市的数据！请手动选择！", Toast.LENGTH_SHORT).show();
            } else {
                saveLocationCity(city);
                Toast.makeText(QueryCityActivity.this,
                        String.format(getResources().getString(R.string.get_location_scuess), cityName), Toast.LENGTH_SHORT).show();
                locationText.setText(buildLocationText(cityName));

                Cursor cursor = cityDao.queryCities(null, null, null, null);
                selectedCities = CityListParser.parseCities(cursor);
                // The grid adapter reads the selectedCities field on every getView, so the
                // reassigned list shows after this notify.
                hotCityAdapter.notifyDataSetChanged();
            }
        }
    };

	/**
	 * Three separate queries; each list is replaced, not merged, on every call.
	 */
	private void loadCityData() {
		allCities = CityListParser.parseCities(
				cityDao.queryTable("city", null, null, null, null));
		hotCities = CityListParser.parseCities(
				cityDao.queryTable("hotcity", null, null, null, null));
		selectedCities = CityListParser.parseCities(
				cityDao.queryCities(null, null, null, null));
	}

	/**
	 * The guard relies on CityInfo.equals. A new city gets orderIndex equal to the stored count,
	 * and the caller receives it under the "city" extra.
	 */
	private void selectCity(CityInfo cityInfo) {
		if (selectedCities.contains(cityInfo)) {
			Toast.makeText(this, "您已经选择过该城市哦！", Toast.LENGTH_SHORT).show();
			return;
		}

		ContentValues values = new ContentValues();
		values.put("name", cityInfo.getName());
		values.put("postID", cityInfo.getPostId());
		values.put("refreshTime", 0L);
		values.put("isLocation", 0);
		values.put("orderIndex", selectedCities.size());

        cityDao.insert(values);

		Intent intent = new Intent();
		intent.putExtra("city", cityInfo);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Filters on trimmed text, so "  bj " filters on "bj"; empty text hides the list and resets
	 * the filter with null.
	 */
	private void filterCities() {
		if (hasQueryText()) {
			if (cityFilter != null) {
				String filterText = queryEdit.getText().toString().trim();
				cityFilter.filter(filterText);
			}
		} else {
			if (cityListView.getVisibility() == View.VISIBLE) {
				cityListView.setVisibility(View.GONE);
			}

			if (cityFilter != null) {
				cityFilter.filter(null);
			}
		}
	}

	private void showCityList() {
		if (cityListView.getVisibility() == View.GONE) {
			cityListView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Returns the name of the first stored location city, or "" when there is none; the cursor is
     * closed on both paths.
     */
    private String getLocationName() {
        Cursor cursor = cityDao.queryCities(new String[]{"name"}, "isLocation=?",
                new String[]{"1"}, null);

        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

	private void initViews() {
		inflater = LayoutInflater.from(this);

		backImage = findViewById(R.id.back_image);
		locationText = findViewById(R.id.location_text);
		queryEdit = findViewById(R.id.queryCityText);
		clearButton = findViewById(R.id.queryCityExit);
		cityListView = findViewById(R.id.cityList);
		cityListView.setOnItemClickListener(this);
		cityListAdapter = new CityListAdapter(this, allCities);
		cityListView.setAdapter(cityListAdapter);
		cityListView.setTextFilterEnabled(true);
		cityFilter = cityListAdapter.getFilter();

		hotCityGrid = findViewById(R.id.hotCityGrid);
		hotCityGrid.setOnItemClickListener(this);
		hotCityAdapter = new HotCityGridAdapter();
		hotCityGrid.setAdapter(hotCityAdapter);

		backImage.setOnClickListener(this);
		locationText.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		queryEdit.addTextChangedListener(this);

		SharedPreferences prefs = getSharedPreferences("showalert", MODE_PRIVATE);
		boolean isShow = prefs.getBoolean("ok2", false);
		// When the "ok2" flag in the "showalert" preferences is set, the first hot city is picked
		// at once and the activity finishes; hotCities must not be empty here.
		if (isShow) {
			selectCity(hotCities.get(0));
		}

		// Start locating when no location city is stored yet
		String locationName = getLocationName();
		if (TextUtils.isEmpty(locationName)) {
            startLocation(locationCallback);
		} else {
			locationText.setText(buildLocationText(locationName));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.city_query_layout);

		// Order matters: the adapters built in initViews wrap the lists loaded here.
		loadCityData();
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Locating is stopped whenever the screen leaves view.
		stopLocation();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_image) {
			finish();
		} else if (id == R.id.queryCityExit) {
			queryEdit.setText("");
		} else if (id == R.id.location_text) {
            startLocation(locationCallback);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Shows the list before each edit; onTextChanged may hide it again when the text becomes
		// empty.
		showCityList();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(s)) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
		filterCities();
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// One listener serves both the list and the grid, told apart by the parent view's id.
		int viewId = adapterView.getId();

		if (viewId == R.id.cityList) {
			// The item is taken through the adapter rather than allCities, so the position follows
			// what the list shows.
			selectCity(cityListAdapter.getItem(position));
		} else if (viewId == R.id.hotCityGrid) {
			selectCity(hotCities.get(position));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Reads the hotCities and selectedCities fields on every call, so reassigning either field
	 * shows after notifyDataSetChanged.
	 */
	private class HotCityGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return hotCities.size();
		}

		@Override
		public Object getItem(int position) {
			return hotCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityInfo cityInfo = (CityInfo) getItem(position);
			HotCityViewHolder holder;
			// New rows inflate the layout and keep their views in a holder tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.city_query_hotcity_grid_item, parent, false);
				holder = new HotCityViewHolder();
				holder.name = convertView.findViewById(R.id.grid_city_name);
				holder.selectedIcon = convertView.findViewById(R.id.grid_city_selected_iv);
				convertView.setTag(holder);
			} else {
				holder = (HotCityViewHolder) convertView.getTag();
			}

			holder.name.setText(cityInfo.getName());
			if (selectedCities.contains(cityInfo)) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIcon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	static class HotCityViewHolder {
		TextView name;
		ImageView selectedIcon;
	}

	/**
	 * Counts untrimmed characters, so "  " counts as text even though filterCities trims it to "".
	 */
	public boolean hasQueryText() {
		return queryEdit.getText().length() > 0;
	}

	// City name followed by a styled "tap to relocate" hint
	public CharSequence buildLocationText(String cityName) {
		SpannableStringBuilder sb;
		String textTip;
		TextAppearanceSpan span = new TextAppearanceSpan(QueryCityActivity.this, R.style.NotificationPrimaryText);

		textTip = "(点击重新定位)";

		// A null or empty name leaves the hint text alone.
		if (TextUtils.isEmpty(cityName)) {
			cityName = "";
		}

		sb = new SpannableStringBuilder(cityName);
		if (!TextUtils.isEmpty(textTip)) {
			sb.append(textTip);
			// The span covers only the hint: with a 2-character name and the 8-character hint, it
			// spans offsets 2 to 10.
			sb.setSpan(span, cityName.length(), cityName.length() + textTip.length(), 0);
		}

		return sb;
	}

}
