package com.lorvidor.calendar.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidor.calendar.model.CityInfo;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hot-city grid of the city search; cities already added carry a check mark.
 */
public class HotCityAdapter extends CityItemAdapter {
    private final List<CityInfo> addedCities = new ArrayList<>();

    public HotCityAdapter(Context context, List<CityInfo> cities) {
        super(context, R.layout.city_query_hotcity_grid_item, cities);
    }

    public void setAddedCities(List<CityInfo> added) {
        addedCities.clear();
        addedCities.addAll(added);
        notifyDataSetChanged();
    }

    @Override
    void bind(View view, CityInfo city) {
        ((TextView) view.findViewById(R.id.grid_city_name)).setText(city.getName());
        ImageView selected = view.findViewById(R.id.grid_city_selected_iv);
        selected.setVisibility(addedCities.contains(city) ? View.VISIBLE : View.GONE);
    }
}
