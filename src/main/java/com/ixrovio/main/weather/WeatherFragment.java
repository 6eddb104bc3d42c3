/*
 * Shows the weather for an address: current conditions at the top, a horizontal strip of hourly
 * rows and a vertical list of daily rows, each list backed by a WeatherAdapter. loadData creates
 * the two lists and their adapters, then fetches the forecast for the current user's address;
 * tapping the city row asks for another city and fetches again. Each fetch goes through
 * GlobalMethods.getWeather and parses the JSON reply in the listener. The new rows are swapped
 * into the existing lists on the handler, and onPostRequest updates the title, city name, summary
 * and temperature only when that parse produced a forecast. loadData uses the views that findViews
 * looks up, so findViews has to run first.
 */
package com.ixrovio.main.weather;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Forecast;
import com.ixrovio.util.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherFragment extends BaseFragment
{
    private TextView cityNameText, currentTempText, currentIconNameText;
    private RecyclerView todayRecycler, nextDaysRecycler;
    private ArrayList<Forecast> todayForecasts, nextDaysForecasts;
    private WeatherAdapter todayAdapter, nextDaysAdapter;
    private ProgressBar progressBar;
    private LinearLayout cityNameLayout;
    private String currentSummary;
    private Forecast currentForecast;
    private ImageView mainImageView;
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The title is the weather_at string followed directly by the user's address, with no
     * separator added. onPostRequest rebuilds the title in the same form after a city change.
     */
    public static BaseFragment getInstance(Context context)
    {
        BaseFragment fragment = new WeatherFragment();
        fragment.setTitle(context.getString(R.string.weather_at) + User.getCurrentUser().getAddress());
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void findViews(View view)
    {
        progressBar = view.findViewById(R.id.fragment_weather_progress_bar);
        cityNameText = view.findViewById(R.id.fragment_weather_city_name_text);
        currentTempText = view.findViewById(R.id.fragment_weather_temp_text);
        currentIconNameText = view.findViewById(R.id.fragment_weather_icon_text);
        todayRecycler = view.findViewById(R.id.fragment_weather_today_weather_recycler);
        nextDaysRecycler = view.findViewById(R.id.fragment_weather_next_days_weather_recycler);
        cityNameLayout = view.findViewById(R.id.fragment_weather_city_name_layout);
        mainImageView = view.findViewById(R.id.fragment_weather_now_image_view);
        cityNameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.OnInputConfimrOrCancelListener listener = new DialogManager.OnInputConfimrOrCancelListener()
                {
                    @Override
                    public void onConfirm(String input)
                    {
                        loadWeatherForecast(input);
                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                };

                // A confirmed input goes to loadWeatherForecast exactly as typed. If the geocoder
                // can't resolve it, getWeather calls onError, which only logs, so the screen keeps
                // the previous city.
                DialogManager.getInputDialogInstance(context, getFragmentManager(), getString(R.string.change_city), getString(R.string.city), getString(R.string.confirm), getString(R.string.cancel), false, InputType.TYPE_CLASS_TEXT, listener);
            }
        });
    }

    @Override
    public void loadData()
    {
        // These list objects are handed to the adapters and must never be reassigned. Each parse
        // result is copied into them with clear and addAll, so the adapters keep seeing the same
        // lists.
        todayForecasts = new ArrayList<>();
        nextDaysForecasts = new ArrayList<>();
        // The hourly rows scroll sideways. The daily rows below use the default vertical layout
        // manager.
        todayRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        todayAdapter = new WeatherAdapter(context, todayForecasts, true);
        todayRecycler.setAdapter(todayAdapter);
        nextDaysRecycler.setLayoutManager(new LinearLayoutManager(context));
        nextDaysAdapter = new WeatherAdapter(context, nextDaysForecasts, false);
        nextDaysRecycler.setAdapter(nextDaysAdapter);
        cityNameText.setText(User.getCurrentUser().getAddress());
        // The city text is set before the request, so it shows while the reply is pending.
        loadWeatherForecast(User.getCurrentUser().getAddress());
        enteredToScreen();
    }

    private void enteredToScreen()
    {
        // Sends an authenticated GET to the "weather" path. The null listener means nothing is
        // done with the reply here.
        new HttpRequest.Builder(context, attachedToContext, "weather", true, HttpMethod.GET)
                .addToken()
                .start(null);
    }

    /**
     * address is final because the anonymous listener reads it in onPostRequest to set the title
     * and city name after the reply.
     */
    private void loadWeatherForecast(final String address)
    {
        GlobalMethods.getWeather(context, attachedToContext, address, new OnHttpRequestListener<String>()
        {
            @Override
            public void onPreRequest()
            {
                progressBar.setVisibility(View.VISIBLE);
                // Set again only by a response that parses in full, which onPostRequest checks.
                currentForecast = null;
            }

            @Override
            public void onSuccess(final Handler handler, String input) throws Exception
            {
                // Skips all parsing and posting once the fragment is detached, so no view is
                // touched after that.
                if(attachedToContext)
                {
                    Log.d("TAG", "loadWeatherForecast onSuccess data: " + input);
                    // The response is parsed into new lists. The adapters' lists and the current
                    // forecast are replaced, and the adapters notified, on the main thread once all
                    // of it has parsed; if parsing throws, currentForecast stays null and
                    // onPostRequest leaves the previous screen and lists as they were.
                    final ArrayList<Forecast> today = new ArrayList<>(), nextDays = new ArrayList<>();
                    JSONObject forecastJson = new JSONObject(input);

                    JSONObject currentlyJsonObject = forecastJson.getJSONObject("currently");
                    // The reply must have a "currently" object with time, icon, temperature and
                    // summary. Any missing key makes the getter throw.
                    long currentTime = currentlyJsonObject.getLong("time");
                    final String currentlyIcon = currentlyJsonObject.getString("icon");
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainImageView.setImageResource(GlobalMethods.getWeatherIconRes(currentlyIcon));
                        }
                    });
                    double currentTemprature = currentlyJsonObject.getDouble("temperature");
                    currentSummary = currentlyJsonObject.getString("summary");
                    // The current forecast stores the same temperature as both low and high, so
                    // getTemperatureLow in onPostRequest yields the current temperature.
                    final Forecast forecast = new Forecast(currentTime, currentlyIcon, currentTemprature, currentTemprature);

                    JSONArray todayForecastJsonArray = forecastJson.getJSONObject("hourly").getJSONArray("data");
                    JSONArray nextDayForecastsJsonArray = forecastJson.getJSONObject("daily").getJSONArray("data");

                    // Reads exactly the first 10 hourly entries, whatever the array's length. An
                    // array with fewer than 10 entries makes getJSONObject throw.
                    for (int i = 0; i < 10; i++)
                    {
                        JSONObject forecastCurrentJsonObject = todayForecastJsonArray.getJSONObject(i);
                        long time = forecastCurrentJsonObject.getLong("time");
                        String icon = forecastCurrentJsonObject.getString("icon");
                        double temperature = forecastCurrentJsonObject.getDouble("temperature");
                        today.add(new Forecast(time, icon, temperature, temperature));
                    }
                    // Every daily entry is kept. The entry at index 0 is the one the adapter
                    // labels "today".
                    for (int i = 0; i < nextDayForecastsJsonArray.length(); i++)
                    {
                        JSONObject forecastCurrentJsonObject = nextDayForecastsJsonArray.getJSONObject(i);
                        long time = forecastCurrentJsonObject.getLong("time");
                        String icon = forecastCurrentJsonObject.getString("icon");
                        // Daily rows read the "temperatureLow" and "temperatureHigh" keys rather
                        // than "temperature", as the hourly rows do.
                        double temperatureMin = forecastCurrentJsonObject.getDouble("temperatureLow");
                        double temperatureHigh = forecastCurrentJsonObject.getDouble("temperatureHigh");
                        nextDays.add(new Forecast(time, icon, temperatureMin, temperatureHigh));
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // currentForecast is set here on the handler, alongside the list swap,
                            // rather than on the parsing side.
                            currentForecast = forecast;
                            todayForecasts.clear();
                            todayForecasts.addAll(today);
                            nextDaysForecasts.clear();
                            nextDaysForecasts.addAll(nextDays);
                            todayAdapter.notifyDataSetChanged();
                            nextDaysAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int errorStatusCode, String errorMessage)
            {
                // Only logs, so a failed request leaves the previous data on screen.
                Log.d("TAG", "loadWeatherForecast onFailure error: " + errorMessage + " responseCode: " + errorStatusCode);
            }

            @Override
            public void onPostRequest()
            {
                if(attachedToContext)
                {
                    // A full update needs a parsed forecast and at least three rows in each list.
                    // Otherwise the title, city name, summary and temperature keep their previous
                    // values.
                    if(currentForecast != null && todayForecasts.size() > 2 && nextDaysForecasts.size() > 2)
                    {
                        ((BaseActivity)context).getSupportActionBar().setTitle(getString(R.string.weather_at) + address);
                        cityNameText.setText(address);
                        currentIconNameText.setText(currentSummary);
                        currentTempText.setText(currentForecast.getTemperatureLow());
                        todayAdapter.notifyDataSetChanged();
                        nextDaysAdapter.notifyDataSetChanged();
                    }
                    // The progress bar is hidden whether or not the update above ran, as long as
                    // the fragment is still attached.
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error)
            {
                Log.d("TAG", "loadWeatherForecast onError error: " + error);
            }
        });
    }
}
