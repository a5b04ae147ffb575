package com.lorvidor.calendar.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidor.calendar.model.CityInfo;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hot-city grid of the city search; cities already added carry a check mark.
 */
public class HotCityAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<CityInfo> cities;
    private final List<CityInfo> addedCities = new ArrayList<>();

    public HotCityAdapter(Context context, List<CityInfo> cities) {
        this.inflater = LayoutInflater.from(context);
        this.cities = cities;
    }

    public void setAddedCities(List<CityInfo> added) {
        addedCities.clear();
        addedCities.addAll(added);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public CityInfo getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.city_query_hotcity_grid_item, parent, false);
        }
        CityInfo city = getItem(position);
        ((TextView) convertView.findViewById(R.id.grid_city_name)).setText(city.getName());
        ImageView selected = convertView.findViewById(R.id.grid_city_selected_iv);
        selected.setVisibility(addedCities.contains(city) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
