/*
 * Binds a map of cities to their weather into the rows of a RecyclerView list, one row per map
 * entry, in the map's iteration order. onBindViewHolder finds a row's city and weather by turning
 * the map's keys and values into arrays and indexing both with the same position. It then shows
 * the weather or placeholders and wires up the checkbox and the row tap. An edit-mode flag, read
 * both while binding and when a row is tapped, decides whether a tap toggles the row's checkbox or
 * reports the city through the click listener. Callers receive selections through a
 * CheckedChangeListener and taps through a CityClickListener.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.WeatherInfo;
import com.pomelo.weather.R;

import java.util.LinkedHashMap;

public class CityManageAdapter extends RecyclerView.Adapter<CityManageAdapter.ViewHolder> {
    private Context context;

    public CityManageAdapter(Context context, LinkedHashMap<CityInfo, WeatherInfo> cities) {
        this.context = context;
        // The map is kept by reference, so later changes to it show up in getItemCount and in rows
        // bound afterwards.
        this.cities = cities;
    }

    //cityInfo -> weatherInfo
    private LinkedHashMap<CityInfo, WeatherInfo> cities;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView cityName;
        TextView weatherDes;
        TextView temperature;
        CheckBox checkbox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cityName = itemView.findViewById(R.id.cityName);
            weatherDes = itemView.findViewById(R.id.weatherDes);
            temperature = itemView.findViewById(R.id.temperature);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //data binding
        final CityInfo cityInfo = (CityInfo) (cities.keySet().toArray()[position]);
        holder.cityName.setText(cityInfo.getName());
        // The located city gets the location icon to the right of its name. setCompoundDrawables
        // draws nothing for a drawable without bounds, so its bounds are first set to its minimum
        // size.
        if(cityInfo.isLocation()) {
            //定位
            Drawable drawable = context.getDrawable(R.mipmap.ic_location);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.cityName.setCompoundDrawables(null, null, drawable, null);
        } else {
            // Clearing the drawables matters because a recycled row may still carry the icon from
            // the located city.
            holder.cityName.setCompoundDrawables(null, null, null, null);
        }
        // A map iterates its keys and values in the same order, so this index gives the weather of
        // the city taken from the keys array above. A city mapped to null yields null here.
        final WeatherInfo weatherInfo = (WeatherInfo) (cities.values().toArray()[position]);
        // A city whose weather is not stored yet (null) shows its name without weather.
        if (weatherInfo == null) {
            holder.itemView.setBackgroundResource(R.color.t10);
            holder.weatherDes.setText("");
            holder.temperature.setText("--");
        } else {
            // The row background follows the weather type, which WeatherUtil maps to a resource.
            holder.itemView.setBackgroundResource(WeatherUtil.getBgRes(weatherInfo.getWeatherType()));
            // The description is built from the fixed prefix, the air-quality level, a space and
            // the high/low range from formatTempRange, concatenated in that order.
            String weatherDesStr = "空气";
            weatherDesStr += WeatherUtil.getAirQualityLevel(weatherInfo);
            weatherDesStr += " ";
            weatherDesStr += WeatherUtil.formatTempRange(weatherInfo.getHighTemp(), weatherInfo.getLowTemp());
            holder.weatherDes.setText(weatherDesStr);
            holder.temperature.setText(weatherInfo.getTemperature() + "℃");
        }
        // Cleared on every bind so a recycled row does not show an earlier selection. The old
        // listener is detached first, or it would report its own row as unchecked.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(false);
        // The located city gets no visible checkbox, so it cannot be selected in edit mode. Other
        // rows show one only if editMode was true when the row was bound.
        if(cityInfo.isLocation()) {
            //定位
            holder.checkbox.setVisibility(View.INVISIBLE);
        } else {
            holder.checkbox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        }

        //listener
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(checkedListener != null) {
                    // The position reported is the one this row was bound with.
                    checkedListener.onCheckedChange(position, isChecked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode a tap toggles the checkbox, which then reports through
                // checkedListener. Taps on the located city are ignored. Outside edit mode the tap
                // reports the city's postId.
                if(editMode) {
                    if(cityInfo.isLocation())
                        return;
                    boolean checked = holder.checkbox.isChecked();
                    holder.checkbox.setChecked(!checked);
                } else {
                    if(clickListener != null) {
                        clickListener.onCityClick(position, cityInfo.getPostId());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts every map entry, including cities whose weather is null.
        return cities.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_city_manage, parent, false);
        return new ViewHolder(view);
    }

    //编辑模式
    private boolean editMode = false;

    //checkbox listener
    private CheckedChangeListener checkedListener;

    public void setCheckedListener(CheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public interface CheckedChangeListener {
        void onCheckedChange(int position, boolean isChecked);
    }

    //click listener
    private CityClickListener clickListener;

    public void setClickListener(CityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface CityClickListener {
        void onCityClick(int position, String postId);
    }

    /**
     * Only stores the flag. Checkbox visibility changes only when rows are bound again, but row
     * taps read the flag at tap time, so tap behaviour switches at once.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
