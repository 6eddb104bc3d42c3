/*
 * Binds a list of Forecast rows to a RecyclerView in one of two modes, fixed when the adapter is
 * built: an hourly strip showing an hour and one temperature, or a daily list showing a day name
 * and a high-low range. The mode flag chooses the layout in onCreateViewHolder, the view IDs the
 * inner ViewHolder looks up, and how onBindViewHolder labels each row. The adapter keeps the
 * caller's list object rather than its own copy. The caller changes rows by editing that list and
 * calling notifyDataSetChanged, and getItemCount simply reports the list's size.
 */
package com.ixrovio.main.weather;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.models.Forecast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.ViewHolder>
{
    private Context context;
    private ArrayList<Forecast> forecasts;
    private boolean isTodayForecast;

    public WeatherAdapter(Context context, ArrayList<Forecast> forecasts, boolean isTodayForecast)
    {
        this.context = context;
        this.forecasts = forecasts;
        this.isTodayForecast = isTodayForecast;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Only the fields for the current mode are looked up. In hour mode dayNameText stays null,
         * and in day mode hourText stays null, so the bind step must branch on the same flag.
         */
        TextView tempText, dayNameText, hourText;
        ImageView image;

        public ViewHolder(View itemView)
        {
            super(itemView);
            if(isTodayForecast)
            {
                hourText = itemView.findViewById(R.id.today_forecast_list_item_hour_text);
                tempText = itemView.findViewById(R.id.today_forecast_list_item_temp_text);
                image = itemView.findViewById(R.id.today_forecast_list_item_image);
            }
            else
            {
                dayNameText = itemView.findViewById(R.id.forecast_list_item_day_name_text);
                tempText = itemView.findViewById(R.id.forecast_list_item_temp_text);
                image = itemView.findViewById(R.id.forecast_list_item_image);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(context).inflate(isTodayForecast ? R.layout.today_forecast_list_item : R.layout.forecast_list_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        Forecast forecast = forecasts.get(position);
        if(isTodayForecast)
        {
            Calendar calendar = Calendar.getInstance();
            // The hourly data start at the current hour, so row N shows the hour N from now, e.g.
            // at 14:20 row 0 reads "14:00". The minutes are always shown as ":00".
            calendar.add(Calendar.HOUR, position);
            Date date = calendar.getTime();
            // getHours gives 0 to 23 with no padding, and adding hours rolls past midnight. At
            // 23:40, row 2 gives 23 + 2 = 25, which becomes hour 1 of the next day and reads
            // "1:00".
            holder.hourText.setText(date.getHours() + ":00");
        }
        else
        {
            // The daily data start at today, so row 0 is labelled "today" and row N with the
            // weekday N days ahead.
            if(position > 0)
            {
                Calendar calendar = Calendar.getInstance();
                // Adding to DAY_OF_MONTH carries into the next month, so on the 30th of a 30-day
                // month, row 2 lands on the 2nd.
                calendar.add(Calendar.DAY_OF_MONTH, position);
                Date date = calendar.getTime();
                holder.dayNameText.setText(GlobalMethods.getDayName(context, date));
            }
            else
            {
                holder.dayNameText.setText(R.string.today);
            }
        }
        // Unknown icon names fall back to the partly-cloudy-day drawable inside getWeatherIconRes.
        holder.image.setImageResource(GlobalMethods.getWeatherIconRes(forecast.getIcon()));
        // Hour rows show only the low value. Day rows show the high value, then " - ", then the
        // low value.
        holder.tempText.setText((isTodayForecast ? "" : forecast.getTemperatureHigh() + " - ") +  forecast.getTemperatureLow());
    }

    @Override
    public int getItemCount()
    {
        return forecasts.size();
    }
}
