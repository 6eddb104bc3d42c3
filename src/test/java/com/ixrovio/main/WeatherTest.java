package com.ixrovio.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.weather.WeatherFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.dialogs.DialogManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends MainScreenSupport {

    static final double[] TEL_AVIV = {32.08, 34.78}, HAIFA = {32.79, 34.99};

    static View openWeather(MainActivity main) {
        top(main).getView().findViewById(R.id.fragment_dashboard_v2_weather_container).performClick();
        return waitTop(main, WeatherFragment.class).getView();
    }

    static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    static void changeCity(MainActivity main, View weather, String city) {
        weather.findViewById(R.id.fragment_weather_city_name_layout).performClick();
        DialogManager d = dialog(main);
        edit(view(d)).setText(city);
        tap(d, s(R.string.confirm));
    }

    /** "21°" for 21.7 and -3.2 alike cut toward zero; the app and the test ask seconds apart, so one degree either way. */
    static void assertDegrees(double expected, String shown) {
        assertTrue(shown, shown.endsWith("°") && Math.abs(Integer.parseInt(shown.replace("°", "")) - expected) <= 1);
    }

    @Test
    public void weatherShowsTheForecastAndChangesCity() throws Exception {
        Places.known.put("Tel Aviv", TEL_AVIV);
        Places.known.put("Haifa", HAIFA);
        MainActivity main = startSignedIn();
        View w = openWeather(main);
        assertEquals("Weather in Tel Aviv", title(main));
        waitFor(() -> !text(w, R.id.fragment_weather_temp_text).isEmpty());
        JSONObject f = forecast(TEL_AVIV);
        assertEquals("Tel Aviv", text(w, R.id.fragment_weather_city_name_text));
        assertEquals(f.getJSONObject("currently").getString("summary"), text(w, R.id.fragment_weather_icon_text));
        assertDegrees(f.getJSONObject("currently").getDouble("temperature"), text(w, R.id.fragment_weather_temp_text));
        RecyclerView today = w.findViewById(R.id.fragment_weather_today_weather_recycler);
        RecyclerView days = w.findViewById(R.id.fragment_weather_next_days_weather_recycler);
        assertEquals(10, today.getAdapter().getItemCount());
        assertEquals(8, days.getAdapter().getItemCount());
        assertDegrees(f.getJSONObject("hourly").getJSONArray("data").getJSONObject(0).getDouble("temperature"),
                text(row(today, 0), R.id.today_forecast_list_item_temp_text));
        JSONObject day = f.getJSONObject("daily").getJSONArray("data").getJSONObject(1);
        assertEquals((int) day.getDouble("temperatureHigh") + "° - " + (int) day.getDouble("temperatureLow") + "°",
                text(row(days, 1), R.id.forecast_list_item_temp_text));
        // Each row is labelled as the entry it shows: hourly from this hour, daily from today.
        long hour = f.getJSONObject("hourly").getJSONArray("data").getJSONObject(0).getLong("time") * 1000;
        assertEquals(new Date(hour).getHours() + ":00", text(row(today, 0), R.id.today_forecast_list_item_hour_text));
        assertEquals(s(R.string.today), text(row(days, 0), R.id.forecast_list_item_day_name_text));
        assertEquals(GlobalMethods.getDayName(main, new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)),
                text(row(days, 1), R.id.forecast_list_item_day_name_text));

        changeCity(main, w, "Haifa");
        waitFor(() -> text(w, R.id.fragment_weather_city_name_text).equals("Haifa"));
        assertEquals("Weather in Haifa", title(main));
        assertEquals(forecast(HAIFA).getJSONObject("currently").getString("summary"), text(w, R.id.fragment_weather_icon_text));
    }

    /** An address the geocoder can't find: the dashboard hides its weather, and the screen keeps the last city. */
    @Test
    public void unknownPlacesLeaveTheWeatherAsItWas() throws Exception {
        Places.known.clear();
        MainActivity main = startSignedIn();
        View dashboard = top(main).getView();
        waitFor(() -> dashboard.findViewById(R.id.fragment_dashboard_v2_weather_text).getVisibility() == View.GONE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.fragment_dashboard_v2_weather_icon).getVisibility());
        Places.known.put("Haifa", HAIFA);
        View w = openWeather(main);
        assertEquals("", text(w, R.id.fragment_weather_temp_text));
        changeCity(main, w, "Haifa");
        waitFor(() -> text(w, R.id.fragment_weather_city_name_text).equals("Haifa"));
        changeCity(main, w, "Atlantis");
        waitFor(() -> true);
        assertEquals("Haifa", text(w, R.id.fragment_weather_city_name_text));
        assertEquals("Weather in Haifa", title(main));
    }

    /** The forecast lists change on the main thread only: a parsed reply is not in them before its posted update runs. */
    @Test
    public void forecastListsChangeOnTheMainThread() throws Exception {
        Places.known.clear();
        MainActivity main = startSignedIn();
        View w = openWeather(main);
        RecyclerView today = w.findViewById(R.id.fragment_weather_today_weather_recycler);
        assertEquals(0, today.getAdapter().getItemCount());
        Places.known.put("Haifa", HAIFA);
        w.findViewById(R.id.fragment_weather_city_name_layout).performClick();
        DialogManager d = dialog(main);
        edit(view(d)).setText("Haifa");
        findText(view(d), s(R.string.confirm)).performClick();
        requestsDone();
        assertEquals(0, today.getAdapter().getItemCount());
        waitFor(() -> text(w, R.id.fragment_weather_city_name_text).equals("Haifa"));
        assertEquals(10, today.getAdapter().getItemCount());
    }
}
