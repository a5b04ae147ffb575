package com.lorvidor.calendar.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvidor.calendar.model.CityInfo;

import java.util.List;

/**
 * A list of cities, one item view of the given layout each (CityListAdapter, HotCityAdapter).
 */
abstract class CityItemAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int layout;
    /** The cities shown. */
    List<CityInfo> shown;

    CityItemAdapter(Context context, int layout, List<CityInfo> cities) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.shown = cities;
    }

    /** Fills the item view with the city. */
    abstract void bind(View view, CityInfo city);

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public CityInfo getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }
        bind(convertView, getItem(position));
        return convertView;
    }
}
