/*
 * Shows city search results in a RecyclerView list, giving the first result a richer layout and
 * every other result a single-line layout. getItemViewType answers 0 for position 0 and 1
 * otherwise. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder back using the same test. Both kinds of row show the city as province, city and name
 * joined by dashes, and show either an add button or an added marker depending on the item's added
 * flag. When the item carries weather, the first row also fills five weather columns, from
 * yesterday to three days ahead. Taps on the row, the add button and the added marker are passed
 * to the SearchResultListener if one is set.
 */
package com.lorvidor.calendar.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvidor.calendar.model.CityInfo;
import com.lorvidor.calendar.model.CityItem;
import com.pomelo.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Holder for the first row: the city line and add controls plus five weather columns numbered
     * 1 to 5, from yesterday to three days ahead. Only columns 4 and 5 have a weekday label.
     */
    public static class PicTextViewHolder extends RecyclerView.ViewHolder {
        TextView cityName;
        ImageView addButton;
        TextView addedText;

        View resultView;
        TextView week4Text;
        TextView week5Text;
        TextView date1Text;
        TextView date2Text;
        TextView date3Text;
        TextView date4Text;
        TextView date5Text;
        ImageView weatherTypePic1;
        ImageView weatherTypePic2;
        ImageView weatherTypePic3;
        ImageView weatherTypePic4;
        ImageView weatherTypePic5;
        TextView weatherTypeText1;
        TextView weatherTypeText2;
        TextView weatherTypeText3;
        TextView weatherTypeText4;
        TextView weatherTypeText5;
        TextView weatherHigh1;
        TextView weatherHigh2;
        TextView weatherHigh3;
        TextView weatherHigh4;
        TextView weatherHigh5;
        TextView weatherLow1;
        TextView weatherLow2;
        TextView weatherLow3;
        TextView weatherLow4;
        TextView weatherLow5;

        /**
         * Every child is looked up once here, so binding only has to set values.
         */
        public PicTextViewHolder(@NonNull View itemView) {
            super(itemView);
            cityName = itemView.findViewById(R.id.cityName);
            addButton = itemView.findViewById(R.id.add);
            addedText = itemView.findViewById(R.id.addedText);

            // resultView wraps the weather part and is hidden as a whole when the item has no
            // weather.
            resultView = itemView.findViewById(R.id.result);
            week4Text = itemView.findViewById(R.id.week4);
            week5Text = itemView.findViewById(R.id.week5);
            date1Text = itemView.findViewById(R.id.date1);
            date2Text = itemView.findViewById(R.id.date2);
            date3Text = itemView.findViewById(R.id.date3);
            date4Text = itemView.findViewById(R.id.date4);
            date5Text = itemView.findViewById(R.id.date5);
            weatherTypePic1 = itemView.findViewById(R.id.weatherTypePic1);
            weatherTypePic2 = itemView.findViewById(R.id.weatherTypePic2);
            weatherTypePic3 = itemView.findViewById(R.id.weatherTypePic3);
            weatherTypePic4 = itemView.findViewById(R.id.weatherTypePic4);
            weatherTypePic5 = itemView.findViewById(R.id.weatherTypePic5);
            weatherTypeText1 = itemView.findViewById(R.id.weatherTypeText1);
            weatherTypeText2 = itemView.findViewById(R.id.weatherTypeText2);
            weatherTypeText3 = itemView.findViewById(R.id.weatherTypeText3);
            weatherTypeText4 = itemView.findViewById(R.id.weatherTypeText4);
            weatherTypeText5 = itemView.findViewById(R.id.weatherTypeText5);
            weatherHigh1 = itemView.findViewById(R.id.weatherHigh1);
            weatherHigh2 = itemView.findViewById(R.id.weatherHigh2);
            weatherHigh3 = itemView.findViewById(R.id.weatherHigh3);
            weatherHigh4 = itemView.findViewById(R.id.weatherHigh4);
            weatherHigh5 = itemView.findViewById(R.id.weatherHigh5);
            weatherLow1 = itemView.findViewById(R.id.weatherLow1);
            weatherLow2 = itemView.findViewById(R.id.weatherLow2);
            weatherLow3 = itemView.findViewById(R.id.weatherLow3);
            weatherLow4 = itemView.findViewById(R.id.weatherLow4);
            weatherLow5 = itemView.findViewById(R.id.weatherLow5);
        }
    }

    /**
     * Holder for every row after the first, with just the city line and the add controls.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView cityName;
        ImageView addButton;
        TextView addedText;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            cityName = itemView.findViewById(R.id.cityName);
            addButton = itemView.findViewById(R.id.add);
            addedText = itemView.findViewById(R.id.addedText);
        }
    }

    public SearchResultAdapter(Context context, List<CityItem> results) {
        this.context = context;
        // The list is kept by reference, so changes to it are seen by getItemCount and by later
        // binds.
        this.results = results;
    }

    private List<CityItem> results;

    public int getItemCount() {
        return results.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which gives 0 only for position 0.
        if(viewType == 0) {
            return new PicTextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result_pic_text, parent, false));
        } else {
            return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result_text, parent, false));
        }
    }

    private String formatDate(Date date) {
        // A new formatter is made on each call. M and d are unpadded, so 5 March formats as 3月5日.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M月d日", Locale.SIMPLIFIED_CHINESE);
        return simpleDateFormat.format(date);
    }

    private int parseTemperature(String weatherStr, boolean isHigh) {
        // Strips the high or low prefix with its trailing space, then the ".0℃" suffix. For
        // example, "高温 25.0℃" becomes "25" and parses as 25, and "低温 -3.0℃" gives -3. Any other
        // leftover text, such as a value not ending in ".0℃", makes Integer.parseInt throw
        // NumberFormatException.
        String tmp = weatherStr.replace(isHigh ? "高温 " : "低温 ", "");
        tmp = tmp.replace(".0℃", "");
        return Integer.parseInt(tmp);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // item is captured for the row-tap listener, while the add and added listeners look up
        // results.get(position) at tap time.
        final CityItem item = results.get(position);
        // A tap anywhere on the row reports the city of the item bound here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onResultClick(item.city);
                }
            }
        });
        // This is the same test as getItemViewType, so the cast matches the holder that
        // onCreateViewHolder made.
        if(getItemViewType(position) == 0) {
            PicTextViewHolder viewHolder = (PicTextViewHolder) holder;
            viewHolder.cityName.setText(item.city.getProvince() + "-" + item.city.getCity() + "-" + item.city.getName());
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onAddClick(results.get(position).city);
                    }
                }
            });
            viewHolder.addedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onAddedClick(results.get(position).city);
                    }
                }
            });
            // Exactly one of the add button and the added marker is visible, chosen by item.added.
            // Setting both on every bind undoes whatever a recycled row showed before.
            if(item.added) {
                viewHolder.addButton.setVisibility(View.GONE);
                viewHolder.addedText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.addedText.setVisibility(View.GONE);
            }

            // Without weather the whole forecast area is hidden, and its inner views keep whatever
            // they last showed.
            if(item.weather == null) {
                viewHolder.resultView.setVisibility(View.GONE);
            } else {
                viewHolder.resultView.setVisibility(View.VISIBLE);
                // Columns 4 and 5 show forecast entries 1 and 2, labelled with the last three
                // characters of their date strings. getForecastList must hold at least three
                // entries for this branch.
                String week4Str = item.weather.getForecastList().get(1).getDate();
                viewHolder.week4Text.setText(week4Str.substring(week4Str.length() - 3));
                String week5Str = item.weather.getForecastList().get(2).getDate();
                viewHolder.week5Text.setText(week5Str.substring(week5Str.length() - 3));
                // The dates come from the device clock, not from the weather. Column 1 is one day
                // back, column 2 is today, and columns 3 to 5 are one, two and three days ahead,
                // each day being 86,400,000 ms.
                Date now = new Date();
                // The L suffix makes the product a long, the type Date takes.
                viewHolder.date1Text.setText(formatDate(new Date(now.getTime() - 1000L * 3600 * 24)));
                viewHolder.date2Text.setText(formatDate(now));
                viewHolder.date3Text.setText(formatDate(new Date(now.getTime() + 1000L * 3600 * 24)));
                viewHolder.date4Text.setText(formatDate(new Date(now.getTime() + 1000L * 3600 * 48)));
                viewHolder.date5Text.setText(formatDate(new Date(now.getTime() + 1000L * 3600 * 72)));
                // Column 1 uses yesterday's weather, column 2 the item's current weather, and
                // columns 3 to 5 forecast entries 0, 1 and 2. The icons come from WeatherUtil by
                // weather type.
                viewHolder.weatherTypePic1.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(item.weather.getYesterday().getWeatherType()));
                viewHolder.weatherTypePic2.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(item.weather.getWeatherType()));
                viewHolder.weatherTypePic3.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(item.weather.getForecastList().get(0).getWeatherType()));
                viewHolder.weatherTypePic4.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(item.weather.getForecastList().get(1).getWeatherType()));
                viewHolder.weatherTypePic5.setBackgroundResource(WeatherUtil.getSmallWeatherIconRes(item.weather.getForecastList().get(2).getWeatherType()));
                // The weather type string itself is shown as each column's label.
                viewHolder.weatherTypeText1.setText(item.weather.getYesterday().getWeatherType());
                viewHolder.weatherTypeText2.setText(item.weather.getWeatherType());
                viewHolder.weatherTypeText3.setText(item.weather.getForecastList().get(0).getWeatherType());
                viewHolder.weatherTypeText4.setText(item.weather.getForecastList().get(1).getWeatherType());
                viewHolder.weatherTypeText5.setText(item.weather.getForecastList().get(2).getWeatherType());
                // Temperatures are shown as whole numbers through parseTemperature, with true
                // passed for highs and false for lows.
                viewHolder.weatherHigh1.setText(String.valueOf(parseTemperature(item.weather.getYesterday().getHighTemp(), true)));
                viewHolder.weatherHigh2.setText(String.valueOf(parseTemperature(item.weather.getHighTemp(), true)));
                viewHolder.weatherHigh3.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(0).getHighTemp(), true)));
                viewHolder.weatherHigh4.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(1).getHighTemp(), true)));
                viewHolder.weatherHigh5.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(2).getHighTemp(), true)));
                viewHolder.weatherLow1.setText(String.valueOf(parseTemperature(item.weather.getYesterday().getLowTemp(), false)));
                viewHolder.weatherLow2.setText(String.valueOf(parseTemperature(item.weather.getLowTemp(), false)));
                viewHolder.weatherLow3.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(0).getLowTemp(), false)));
                viewHolder.weatherLow4.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(1).getLowTemp(), false)));
                viewHolder.weatherLow5.setText(String.valueOf(parseTemperature(item.weather.getForecastList().get(2).getLowTemp(), false)));
            }
        } else {
            TextViewHolder viewHolder = (TextViewHolder) holder;
            viewHolder.cityName.setText(item.city.getProvince() + "-" + item.city.getCity() + "-" + item.city.getName());
            // The add and added controls are handled the same way as in the first row.
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onAddClick(results.get(position).city);
                    }
                }
            });
            viewHolder.addedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onAddedClick(results.get(position).city);
                    }
                }
            });
            if(item.added) {
                viewHolder.addButton.setVisibility(View.GONE);
                viewHolder.addedText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addButton.setVisibility(View.VISIBLE);
                viewHolder.addedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first result gets type 0, so any non-empty list has exactly one rich row.
        return position == 0 ? 0 : 1;
    }

    private SearchResultListener listener;

    /**
     * Replaces any earlier listener. With null, all three kinds of tap do nothing.
     */
    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * onResultClick is for a row tap, onAddClick for the add button and onAddedClick for the added
     * marker.
     */
    public interface SearchResultListener {
        void onAddClick(CityInfo cityInfo);

        void onResultClick(CityInfo cityInfo);

        void onAddedClick(CityInfo cityInfo);
    }
}
