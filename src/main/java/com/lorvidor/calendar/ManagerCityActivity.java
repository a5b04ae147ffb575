/*
 * Shows the user's saved cities as a drag-sortable grid where they can add cities through a search
 * screen, delete them in an edit mode, and reorder them by dragging. The city list loaded through
 * loadCities is shared by the activity and its inner adapter. Outside edit mode the adapter keeps
 * a trailing null entry, drawn as an "add" tile, and it removes that entry while editing. A city
 * chosen on the search screen comes back through onActivityResult, which fetches its weather,
 * stores it in the city's row and reloads the grid. Reordering and deletion write orderIndex
 * values back so stored rows carry the grid's order.
 */
package com.lorvidor.calendar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.ui.DragSortGridView;
import com.lorvidor.calendar.util.ApiClient;
import com.lorvidor.calendar.util.WeatherCallback;
import com.pomelo.weather.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ManagerCityActivity extends BaseActivity implements
        View.OnClickListener {
    private DragSortGridView gridView;
    private CityAdapter adapter;
    /**
     * Backing list for the grid, which may end with a null placeholder for the add tile. Reloads
     * reassign this field, and the adapter reads the field rather than keeping its own copy, so a
     * reload reaches it once notifyDataSetChanged runs.
     */
    private List<CityInfo> cities;
    private LayoutInflater inflater;
    private ImageView backImage;
    private ImageView editImage;
    private ImageView confirmImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one the add tile uses when it starts QueryCityActivity. Any other
        // result is ignored, and a missing "city" extra leaves the grid untouched.
        if (requestCode == 0
                && RESULT_OK == resultCode) {
            CityInfo cityInfo = data.getParcelableExtra("city");
            if (cityInfo == null) {
                return;
            }
            fetchWeather(cityInfo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
                this.finish();
                break;
            // Both buttons share one toggle, and toggleEditMode decides which of the two is
            // visible afterwards, so only one shows at a time.
            case R.id.edit_city:
            case R.id.confirm_city:
                toggleEditMode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.city_manager_layout);
        // Cities must be loaded before initViews, because the adapter constructor and
        // updateEditButton both read this list.
        cities = loadCities();
        initViews();
    }

    /**
     * Reloads from storage and redraws, and the adapter's notifyDataSetChanged then adds or drops
     * the null add tile for the current mode. The freshly loaded list has no placeholder, so the
     * size check counts real cities; for example, adding a ninth city gives size 9 and shows the
     * limit toast. isChangeCity is false on the deletion path, so no toast appears after deleting.
     */
    private void refreshCities(boolean isChangeCity) {
        cities = loadCities();
        if (isChangeCity && cities.size() >= 9) {
            Toast.makeText(this, "最多只能添加9个城市哦！", Toast.LENGTH_LONG).show();
        }
        this.adapter.notifyDataSetChanged();
        updateEditButton();
    }

    /**
     * Flips the adapter's mode first, because its notifyDataSetChanged adds or removes the add
     * tile, and the edit button's enabled state is computed from that list afterwards.
     */
    private void toggleEditMode() {
        this.adapter.switchEditState();
        if (adapter.inEditMode) {
            confirmImage.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.INVISIBLE);
        } else {
            confirmImage.setVisibility(View.INVISIBLE);
            editImage.setVisibility(View.VISIBLE);
        }
        updateEditButton();
    }

    /**
     * Connects the grid's drag gestures to the list. A drop moves the entry and persists the new
     * order, and a long press switches into edit mode unless it is already on.
     */
    private DragSortGridView.ReorderListener reorderListener = new DragSortGridView.ReorderListener() {

        @Override
        public void onReorder(int from, int to) {
            adapter.moveItem(from, to);
            saveOrder();
        }

        @Override
        public void onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter.inEditMode) {
                return;
            }
            ManagerCityActivity.this.toggleEditMode();
        }
    };

    /**
     * Writes each entry's list position as its orderIndex, matched by postID. For example, after
     * the third city is moved to the front it gets orderIndex 0 and the former first city gets 1.
     */
    private void saveOrder() {
        for (int i = 0; i < cities.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("orderIndex", i);
            CityInfo cityInfo = cities.get(i);
            String postId = cityInfo.getPostId();
            cityDao.update(cv, "postID=?",
                    new String[] { postId });
        }
    }

    /**
     * Deletes the row for the tapped position, then reloads. Delete buttons are visible only in
     * edit mode, where the add tile is removed, so the reloaded list holds only cities when
     * saveOrder renumbers them. If the last city was removed, edit mode is left so that the add
     * tile reappears.
     */
    private void deleteCity(int position) {
        CityInfo cityInfo = this.adapter
                .getItem(position);
        cityDao.delete("postID=?",
                new String[] { cityInfo.getPostId() });
        refreshCities(false);
        if (cities.isEmpty()) {
            // 没有城市时退出编辑模式
            toggleEditMode();
        } else {
            saveOrder();
        }
    }

    /**
     * Caches one item view's children. It is stored on the view under a per-view-type tag key, so
     * recycled views skip findViewById.
     */
    private static class ViewHolder {
        TextView nameText;
        ImageView deleteButton;
        View itemView;
    }

    /**
     * Adapter over the outer cities list: a non-null entry is view type 0, a city cell, and a null
     * entry is type 1, the add tile. It edits that shared list itself by appending or removing the
     * null, so the activity's list and the grid size change together.
     */
    private class CityAdapter extends BaseAdapter {
        private boolean inEditMode;

        /**
         * Appends the add tile at creation only when fewer than 9 cities exist, so a full list of
         * 9 shows no tile.
         */
        public CityAdapter() {
            if (cities.size() < 9) {
                cities.add(null);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public CityInfo getItem(int position) {
            return cities.get(position);
        }

        /**
         * The flag must flip before notifying, because the overridden notifyDataSetChanged reads
         * inEditMode to decide whether the add tile is present.
         */
        public void switchEditState() {
            inEditMode = !inEditMode;
            notifyDataSetChanged();
        }

        /**
         * Removes the entry and then reinserts it at end, which shifts the items in between by
         * one; for example, moving 0 to 2 in [A,B,C] gives [B,C,A]. Only the in-memory list
         * changes, and the caller persists it.
         */
        public void moveItem(int start, int end) {
            if (start != end) {
                CityInfo cityInfo = cities.get(start);
                cities.remove(start);
                cities.add(end, cityInfo);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        /**
         * A city cell gets its name, a location icon when isLocation is true, and a delete button
         * shown only in edit mode and never for the location city. The add cell opens the city
         * search with request code 0. Listeners are reset on every bind because recycled views get
         * new positions, and each closure captures the current one.
         */
        private void bindView(ViewHolder holder, final int position) {
            CityInfo cityInfo = cities
                    .get(position);
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    holder.nameText.setText(cityInfo.getName());
                    if (cityInfo.isLocation()) {
                        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.current_loc, 0, 0, 0);
                    } else {
                        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, 0, 0);
                    }
                    if (inEditMode && !cityInfo.isLocation()) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                    holder.deleteButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    deleteCity(position);
                                }
                            });
                    break;
                case 1:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent addCityIntent = new Intent(
                                    ManagerCityActivity.this,
                                    QueryCityActivity.class);
                            startActivityForResult(addCityIntent, 0);
                        }
                    });
                    break;
            }
        }

        private ViewHolder createViewHolder(View itemView) {
            ViewHolder holder = new ViewHolder();
            holder.nameText = itemView
                    .findViewById(R.id.city_manager_name_tv);
            holder.deleteButton = itemView
                    .findViewById(R.id.city_delete_btn);
            holder.itemView = itemView;
            return holder;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) == null) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
            // Holders are tagged under R.id.title_id plus the view type. A recycled view of the
            // other type has no tag for this key, so a fresh layout is inflated instead of binding
            // into the wrong one.
            if (convertView == null || convertView.getTag(R.id.title_id + type) == null) {
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(
                                R.layout.city_manger_grid_item_normal, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(
                                R.layout.city_manger_grid_item_add, parent, false);
                        break;
                }
                holder = createViewHolder(convertView);
                convertView.setTag(R.id.title_id + type, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.title_id + type);
            }
            bindView(holder, position);
            return convertView;
        }

        /**
         * Keeps the add tile matched to the mode before every redraw. In edit mode a trailing null
         * is removed; otherwise a null is appended when the list is empty, or when its last entry
         * is a city and there are fewer than 9 entries. For example, 8 cities outside edit mode
         * become 9 entries with the tile, while 9 cities stay at 9 with no tile. Checking the last
         * entry stops repeated calls from adding a second tile.
         */
        @Override
        public void notifyDataSetChanged() {
            // Clamps the index at 0 so an empty list does not yield -1, and the isEmpty checks
            // below keep get(0) from running on an empty list.
            int last = getCount() - 1 < 0 ? 0 : getCount() - 1;
            if (inEditMode) {
                if (!cities.isEmpty() && cities.get(last) == null) {
                    cities.remove(last);
                }
            } else {
                if (cities.isEmpty()
                        || (cities.get(last) != null && getCount() < 9)) {
                    cities.add(null);
                }
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Requests weather for the chosen city by name. On a non-null result it stores the raw text in
     * that city's row, and on every outcome it redraws with isChangeCity set, so the 9-city notice
     * can appear. An error leaves the stored weather unchanged, and view updates go through
     * runOnUiThread whichever thread the callback uses.
     */
    private void fetchWeather(CityInfo cityInfo) {
        if (cityInfo == null) {
            return;
        }
        String cityName = cityInfo.getName();
        final String postId = cityInfo.getPostId();
        ApiClient.getInstance().requestWeather(cityName, new WeatherCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    saveWeather(postId, result);
                    cities = loadCities();
                    ManagerCityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ManagerCityActivity.this.refreshCities(true);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                ManagerCityActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ManagerCityActivity.this.refreshCities(true);
                    }
                });
            }
        });
    }

    /**
     * The adapter is created only after cities is loaded, since its constructor appends the add
     * tile. The edit button state is set once all views exist.
     */
    private void initViews() {
        gridView = findViewById(R.id.my_city);
        inflater = LayoutInflater.from(this);
        adapter = new CityAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnReorderingListener(reorderListener);
        backImage = findViewById(R.id.back_image);
        editImage = findViewById(R.id.edit_city);
        confirmImage = findViewById(R.id.confirm_city);
        backImage.setOnClickListener(this);
        editImage.setOnClickListener(this);
        confirmImage.setOnClickListener(this);
        updateEditButton();
    }

    /**
     * For example, [A, null] counts as one city and disables the button, while [A, B, null] counts
     * as two and enables it.
     */
    private void updateEditButton() {
        //只有一个城市时无法进入编辑模式，需要将按钮置为disable
        // The null add tile is not a city
        editImage.setEnabled(cities.size() - (cities.contains(null) ? 1 : 0) > 1);
    }

    /**
     * Stamps both refreshTime and pubTime with the same current time alongside the raw weather
     * text. The update is skipped only when the stored refreshTime equals this exact millisecond.
     */
    protected void saveWeather(String postId, String data) {
        long currentTime = System.currentTimeMillis();
        if (currentTime != getRefreshTime(postId)) {
            ContentValues cv = new ContentValues();
            cv.put("refreshTime", currentTime);
            cv.put("pubTime", currentTime);
            cv.put("weatherInfo", data);
            cityDao.update(cv,  "postID=?", new String[] { postId });
        }
    }

    /**
     * Reads the stored refreshTime for one postID and returns 0 when no row matches. The cursor is
     * closed before returning.
     */
    private long getRefreshTime(String postId) {
        Cursor cursor = cityDao.queryCities(new String[] { "refreshTime" }, "postID=?",
                new String[] { postId }, null);
        long refreshTime = 0;
        if (cursor.moveToFirst()) {
            refreshTime = cursor.getLong(cursor.getColumnIndex("refreshTime"));

        }
        cursor.close();
        return refreshTime;
    }

    /**
     * Reports pause and resume to the analytics SDK, each paired with the matching lifecycle
     * callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
