/*
 * Supplies a list with exactly three rows once weather data is set: a forecast view, an ad view
 * and a details view, in that order. Views come from a per-type cache, filled by inflateViews or
 * on first use, so each type reuses one view instance. getView binds a row by checking the view's
 * class. Forecast and details views receive the WeatherInfo, and any other view is treated as the
 * ad container and filled by AdHelper.
 */
package com.lorvidor.calendar.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.ad.AdHelper;
import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.WeatherInfo;
import com.lorvidor.calendar.ui.AdView;
import com.lorvidor.calendar.ui.NewWeatherDetailsView;
import com.lorvidor.calendar.ui.RecentWeatherView;
import com.pomelo.weather.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherAdapter extends BaseAdapter {

    private Context context;
    private List<Integer> itemTypes;
    private LayoutInflater inflater;
    /**
     * Keys are item types: 0 is the forecast, 1 the details and 2 the ad. It holds at most one
     * view per type.
     */
    private final HashMap<Integer, View> viewCache = new HashMap<>();
    private WeatherInfo weatherInfo;
    private CityInfo cityInfo;

    public WeatherAdapter(Context context) {
        this.context = context;
        itemTypes = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void inflateViews(){
        // Runs only while the cache is empty. Views are inflated without a parent, so root layout
        // params from the XML are not applied.
        if(!viewCache.isEmpty()) return;
        viewCache.put(0, inflater.inflate(R.layout.weather_forecast_new, null));
        viewCache.put(2, inflater.inflate(R.layout.weather_new_ad, null));
        viewCache.put(1, inflater.inflate(R.layout.weather_details_new, null));
    }

    public void setCityInfo(CityInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    public void setWeatherInfo(WeatherInfo weatherInfo) {
        // A null argument keeps the previous data and rows.
        if (weatherInfo == null) return;
        this.weatherInfo = weatherInfo;
        itemTypes.clear();
        // Row order follows this list, not the type numbers: position 1 holds type 2 (the ad) and
        // position 2 holds type 1 (the details).
        itemTypes.add(0);
        itemTypes.add(2);
        itemTypes.add(1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return itemTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < itemTypes.size()) {
            return itemTypes.get(position);
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // A recycled convertView is bound as it is. Otherwise the cached view for this type is
        // used, or one is inflated and cached the first time it is needed.
        if (convertView == null) {
            View result = viewCache.get(type);
            if (result != null) {
                convertView = result;
            } else {
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.weather_forecast_new, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.weather_details_new, parent, false);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.weather_new_ad, parent, false);
                        break;
                }
                viewCache.put(type, convertView);
            }
        }
        // Binding depends on each layout's root class. The forecast root must be a
        // RecentWeatherView and the details root a NewWeatherDetailsView, and anything else is
        // cast to AdView. cityInfo must be set before the forecast row is bound.
        if (convertView instanceof RecentWeatherView) {
            RecentWeatherView forecastView = (RecentWeatherView) convertView;
            forecastView.setWeatherInfo(weatherInfo);
            forecastView.setCityPostId(cityInfo.getPostId());
        } else if (convertView instanceof NewWeatherDetailsView) {
            ((NewWeatherDetailsView) convertView).setWeatherInfo(weatherInfo);
        } else {
            // context must be an Activity for the cast in the next call.
            AdView adView = (AdView) convertView;
            AdHelper.showExpressBanner((Activity) context, AdConfig.getTtBanner300x200Id1(),
                    adView.findViewById(R.id.adView), adView, 8, 0.6666667f);
        }
        return convertView;
    }

    /**
     * Always the three types, because the list reads the count only once, when the adapter is set,
     * and that happens before any data arrives.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

}
