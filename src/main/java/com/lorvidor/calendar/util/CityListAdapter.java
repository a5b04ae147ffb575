package com.lorvidor.calendar.util;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorvidor.calendar.model.CityInfo;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The city list of the picker. Its filter keeps the cities whose name, pinyin, initials, phone
 * code or area code starts with the typed text; no text shows every city.
 */
public class CityListAdapter extends CityItemAdapter implements Filterable {
    private final List<CityInfo> allCities;
    private Filter filter;

    public CityListAdapter(Context context, List<CityInfo> cities) {
        super(context, R.layout.city_list_item, cities);
        this.allCities = cities;
    }

    @Override
    void bind(View view, CityInfo city) {
        ((TextView) view.findViewById(R.id.city_list_name)).setText(city.getName());
        ((TextView) view.findViewById(R.id.city_list_area))
                .setText(city.getProvince() + " " + city.getCity());
    }

    private static boolean matches(CityInfo city, String prefix) {
        for (String field : new String[] { city.getName(), city.getPinyin(), city.getPy(),
                city.getPhoneCode(), city.getAreaCode() }) {
            if (field != null && field.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<CityInfo> result;
                    if (constraint == null || constraint.length() == 0) {
                        result = allCities;
                    } else {
                        String prefix = constraint.toString().toLowerCase(Locale.ROOT);
                        result = new ArrayList<>();
                        for (CityInfo city : allCities) {
                            if (matches(city, prefix)) {
                                result.add(city);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (List<CityInfo>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
