package com.ixrovio.events;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.R;
import com.ixrovio.util.dialogs.DialogManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The phone's calendar with one account calendar, its geocoder, and the clicks the calendar, date check and distance tests share. */
@Config(shadows = CalendarTestBase.ShadowPlaces.class)
public abstract class CalendarTestBase extends AppTestSupport {

    /**
     * The phone's geocoder, knowing Haifa. Robolectric 4.18's ShadowGeocoder answers only the
     * listener form, from results set on one Geocoder instance, while the app asks a new Geocoder
     * synchronously (unshadowed, that waits some 15 s and finds nothing).
     */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (name.equals("Haifa")) {
                found.add(new Address(Locale.getDefault()));
                found.get(0).setLatitude(32.79);
                found.get(0).setLongitude(34.99);
            }
            return found;
        }
    }

    protected FakeCalendarProvider calendar;
    protected long accountCalendar;

    @Before
    public void installCalendar() {
        calendar = FakeCalendarProvider.install();
        accountCalendar = calendar.addCalendar("dana@example.com");
    }

    /** Epoch ms of hour:minute, days from today. */
    public static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The first leg of each route the directions stand-in gives for these query params. */
    public static List<JSONObject> legs(String params) throws Exception {
        JSONArray routes = call("GET", "directions/json", null, params.replace(" ", "%20")).getJSONArray("routes");
        List<JSONObject> legs = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++)
            legs.add(routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0).put("summary", routes.getJSONObject(i).getString("summary")));
        return legs;
    }

    /** A leg's cost as shown: its km (the distance text's number) times the price, doubled for both ways. */
    public static String cost(JSONObject leg, double kmPrice, boolean bothWays) throws Exception {
        double km = Float.parseFloat(leg.getJSONObject("distance").getString("text").split(" ")[0]);
        return "₪ " + new DecimalFormat("#0.00").format(km * kmPrice * (bothWays ? 2 : 1));
    }

    /** Sets the one-way / both-ways choice as the settings screen stores it. */
    public static void calculateBothWays() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit().putString("calculate_both_ways", "both_ways").commit();
    }

    /** The day as the lists show it, dd/MM. */
    public static String day(long time) {
        return new SimpleDateFormat("dd/MM").format(new Date(time));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view showing this text in the app's open dialog (DialogManager). */
    public static void clickInDialog(FragmentActivity activity, String text) {
        waitFor(() -> openDialog(activity) != null);
        clickText(openDialog(activity).getDialog().getWindow().getDecorView(), text);
        waitFor(() -> true);
    }

    /** The message of the app's open dialog, or null. */
    public static String dialogText(FragmentActivity activity) {
        DialogManager d = openDialog(activity);
        return d == null ? null : texts(d.getDialog().getWindow().getDecorView()).toString();
    }

    private static DialogManager openDialog(FragmentActivity activity) {
        DialogManager open = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogManager && ((DialogManager) f).getDialog() != null && ((DialogManager) f).getDialog().isShowing())
                open = (DialogManager) f;
        return open;
    }

    public static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("no view shows " + text + " in " + texts(root));
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every text shown under v, in order. */
    public static List<String> texts(View v) {
        List<String> all = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            all.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** The texts of each row of a list, laid out first. */
    public static List<List<String>> rows(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(texts(recycler.getChildAt(i)));
        return rows;
    }

    /** Answers the open date picker with the day of the given time, then the time picker it opens (if any). */
    public static void pickDateTime(long time, boolean thenTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        if (thenTime)
            pickTime(time);
    }

    /** Answers the open time picker with the hour and minute of the given time. */
    public static void pickTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
}
