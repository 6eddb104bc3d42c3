/*
 * Lets the user enter a start and a destination address, choose a departure or arrival time, and
 * see alternative driving routes from a directions request. findViews wires the inputs and
 * buttons, showDateDialog fills the chosen time, and calculate sends the request through
 * GlobalMethods.getDirections. The reply is parsed into new routes and the first route's start
 * and end addresses, and then the handler stores these addresses, refills the shared results list
 * and shows a dialog. The results dialog passes a copy of that list to RoutesAdapter, which also
 * reads the "calculate_both_ways" preference written by setCalculateWaysSetting. loadData creates
 * results, and calculate's success path clears that list, so loadData must run first.
 */
package com.ixrovio.main.distance_measure.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixrovio.R;
import com.ixrovio.main.distance_measure.adapters.RoutesAdapter;
import com.ixrovio.main.settings.fragments.SettingsFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Route;
import com.ixrovio.util.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistanceMeasureFragment extends BaseFragment {

    private EditText            startEdit, endEdit, dateEdit;
    private Button              calculateBtn, resetDateBtn, calculateWaysBtn;
    private ProgressBar         progressBar;
    private TextView            trafficWarningText;
    private RadioGroup          timesRadioGroup;
    /**
     * The one list object is reused for every search; it is refilled in place rather than replaced,
     * and each results dialog's adapter gets its own copy, so an open dialog keeps its routes.
     */
    private ArrayList<Route>    results;
    /**
     * dateText and time hold the zero-padded date and time picked in showDateDialog; the two
     * addresses come from the first leg of the first route in the last successful reply, and are
     * stored on the main thread with its routes.
     */
    private String              dateText, time, startAddress, endAddress;
    /**
     * Null means "now": calculate then uses the current clock, and the reset button brings it back
     * to null.
     */
    private Date                dateForMilli;
    private static final long   MINUTE = 1000 * 60;

    public static BaseFragment getInstance(String title) {
        BaseFragment fragment = new DistanceMeasureFragment();
        fragment.setTitle(title);
        return fragment;
    }

    /**
     * Parses both the picker's unpadded text and the padded text rebuilt from it, since parsing
     * accepts either "5/3" or "05/03".
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_distance_measure, container, false);
    }

    @Override
    public void findViews(View v) {
        startEdit = v.findViewById(R.id.fragment_distance_measure_start_edit);
        // The start field is prefilled only when the stored address is neither null nor the
        // literal text "null".
        if (User.getCurrentUser().getAddress() != null && !User.getCurrentUser().getAddress().equals("null"))
            startEdit.setText(User.getCurrentUser().getAddress());

        endEdit = v.findViewById(R.id.fragment_distance_measure_destination_edit);
        dateEdit = v.findViewById(R.id.fragment_distance_measure_date_edit);
        trafficWarningText = v.findViewById(R.id.fragment_distance_measure_traffic_warning_text);
        timesRadioGroup = v.findViewById(R.id.fragment_distance_measure_times_radio_group);
        calculateBtn = v.findViewById(R.id.fragment_distance_measure_calculate_btn);
        progressBar = v.findViewById(R.id.fragment_distance_measure_progress_bar);
        resetDateBtn = v.findViewById(R.id.fragment_distance_measure_reset_date_btn);
        calculateWaysBtn = v.findViewById(R.id.fragment_distance_measure_calculate_ways_btn);

        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        timesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The traffic warning shows for every choice except departure time, so it shows in
                // arrival mode.
                trafficWarningText.setVisibility(checkedId == R.id.fragment_distance_measure_departure_time_radio_btn ? View.INVISIBLE : View.VISIBLE);
            }
        });

        resetDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all three fields makes the next calculate use the current time again.
                dateText = null;
                time = null;
                dateForMilli = null;
                dateEdit.setText(R.string.now_click_change);
            }
        });

        calculateWaysBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one-way or both-ways choice is made on the settings screen, not in a dialog
                // here.
                changeFragment(SettingsFragment.getInstance(false, getString(R.string.nav_settings)), true);
            }
        });
    }

    @Override
    public void loadData() {
        // A fresh list is created each time data loads, before the request on entering the screen
        // is sent.
        results = new ArrayList<>();
        enteredToScreen();
    }

    private void enteredToScreen() {
        // A token-carrying GET to "distanceMeasure"; start gets no listener, so its reply is not
        // handled here.
        new HttpRequest.Builder(context, attachedToContext, "distanceMeasure", true, HttpMethod.GET)
                .addToken()
                .start(null);
    }

    private void showCalculateWaysDialog() {
        String[] ways = {getString(R.string.one_way), getString(R.string.both_ways)};
        DialogManager.getOnePickListDialogInstance(context, getString(R.string.calculate_distance_measure), getString(R.string.cancel),
                ways, false, new DialogManager.OnOnePickMadeListener() {
                    @Override
                    public void onSuccess(String item) {
                        calculateWaysBtn.setText(item);
                        setCalculateWaysSetting(item);
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void setCalculateWaysSetting(String way) {
        // Maps the shown label back to the stored key that RoutesAdapter compares with "one_way";
        // any label other than one-way is saved as "both_ways".
        String wayToSave = way.equals(getString(R.string.one_way)) ? "one_way" : "both_ways";
        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        // commit writes synchronously, so the preference is stored before the next adapter is
        // built.
        prefs.edit().putString("calculate_both_ways", wayToSave).commit();
    }

    private void calculate() {
        String origins = startEdit.getText().toString().trim();
        String destination = endEdit.getText().toString().trim();
        // Empty fields are checked in order, so only the first empty one gets an error, and no
        // request is sent.
        if (origins.isEmpty()) {
            startEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        if (destination.isEmpty()) {
            endEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        // Any checked button other than departure time, including none at all, is treated as
        // arrival.
        final boolean isDeparture = timesRadioGroup.getCheckedRadioButtonId() == R.id.fragment_distance_measure_departure_time_radio_btn;
        final long millis = dateForMilli == null ? Calendar.getInstance().getTimeInMillis() : dateForMilli.getTime();
        // The request takes the time in whole seconds; millis itself is kept for the adapter's
        // leave-time calculation.
        final long seconds = millis / 1000;
        GlobalMethods.getDirections(context, attachedToContext, origins, destination, isDeparture, seconds, new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(final Handler handler, String response) throws Exception {
                Log.d("TAG", "measure onSuccess data: " + response);
                final ArrayList<Route> newRoutes = new ArrayList<>();
                final String[] addresses = new String[2];
                // Only the status values "OK", "OVER_QUERY_LIMIT" and "NOT_FOUND" lead to a
                // dialog; any other status ends silently.
                JSONObject data = new JSONObject(response);
                String status = data.getString("status");
                if (status.equals("OK")) {
                    JSONArray resultArray = data.getJSONArray("routes");
                    for (int i = 0 ; i < resultArray.length() ; i++) {
                        JSONObject route = resultArray.getJSONObject(i);
                        String name = route.getString("summary");
                        // Only the first leg of each route is read, which gives one distance and
                        // one duration per route.
                        JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                        String km = leg.getJSONObject("distance").getString("text");
                        // The traffic-aware duration is used when the reply has one; otherwise the
                        // plain duration is used.
                        JSONObject inTraffic = leg.optJSONObject("duration_in_traffic");
                        String time = inTraffic != null ? inTraffic.getString("text") : leg.getJSONObject("duration").getString("text");
                        // The header addresses come from the first route only, since all routes
                        // share the same endpoints.
                        if (i == 0) {
                            addresses[0] = leg.getString("start_address");
                            addresses[1] = leg.getString("end_address");
                        }
                        newRoutes.add(new Route(name, km, time));
                    }

                    // Dialogs are shown through the handler rather than directly inside this
                    // callback. The list and the addresses are replaced there, on the main thread,
                    // and only after every route has parsed, so a JSON error partway through leaves
                    // the earlier results in place.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (addresses[0] != null) {
                                startAddress = addresses[0];
                                endAddress = addresses[1];
                            }
                            results.clear();
                            results.addAll(newRoutes);
                            showResultsDialog(!isDeparture, millis);
                        }
                    });
                } else {
                    if (status.equals("OVER_QUERY_LIMIT")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showQueryLimitDialog();
                            }
                        });
                    } else if (status.equals("NOT_FOUND")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAddressNotFoundDialog();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int errorId, String statusMessage) {
                // Failures and errors are only logged; the user sees no message, and the progress
                // bar is hidden in onPostRequest.
                Log.d("TAG", "measure onFailure error: " + statusMessage + " responseCode: " + errorId);
            }

            @Override
            public void onPostRequest() {
                // Runs after both success and failure, so the spinner shown in onPreRequest is
                // always hidden.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "measure onError error: " + error);
            }
        });
    }

    private void showAddressNotFoundDialog() {
        DialogManager.getAlertDialogInstance(context, null, getString(R.string.address_not_found), getString(R.string.close), false,
                new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void showQueryLimitDialog() {
        DialogManager.getAlertDialogInstance(context, null, getString(R.string.service_not_available_try_later), getString(R.string.close), false,
                new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void showResultsDialog(boolean isArrival, long millis) {
        Log.d("TAG", "results: ");
        // Each call builds a new dialog and a new adapter over a copy of the current results.
        View v = LayoutInflater.from(context).inflate(R.layout.routes_results_dialog, null);
        final Dialog dialog = new AlertDialog.Builder(context).setView(v).create();
        TextView routeText = v.findViewById(R.id.routes_results_dialog_route_text);
        // Shows the first route's start and end addresses, as stored by the last successful reply.
        routeText.setText(startAddress + " - " + endAddress);
        RecyclerView recyclerView = v.findViewById(R.id.routes_results_dialog_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RoutesAdapter(context, new ArrayList<>(results), isArrival, millis));
        dialog.show();
    }

    private void showDateDialog() {
        // Both pickers open at the current date and time.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                // The time picker opens only after a date is set, so cancelling the date leaves
                // the earlier choice in place.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, final int hour, final int minutes) {
                        try {
                            Date currentDate = Calendar.getInstance().getTime();
                            // DatePicker months count from zero, so month + 1 is used in the text
                            // that gets parsed.
                            Date changedDate = sdf.parse(dayOfMonth + "/" + (month + 1) + "/" + year + " " + hour + ":" + minutes);
                            // a chosen time up to two minutes in the past is still accepted
                            if (currentDate.getTime() - 60 * 2 * 1000 < changedDate.getTime()) {
                                // Minutes, day and month are zero-padded but the hour is not. For
                                // example, 9:05 on day 5 of month index 2 shows as "9:05 05/03/"
                                // followed by the year.
                                String text = hour + ":" + (minutes > 9 ? minutes : "0" + minutes) + " " + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "/" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "/" + year;
                                dateEdit.setText(text);
                                dateText = (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "/" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "/" + year;
                                time = hour + ":" + (minutes > 9 ? minutes : "0" + minutes);
                                // Parsing the padded text gives the instant that calculate turns
                                // into the request time.
                                dateForMilli = sdf.parse(dateText + " " + time);
                            } else {
                                DialogManager.getAlertDialogInstance(context, null, getString(R.string.cant_choose_past_date), getString(R.string.close), false,
                                        new DialogManager.OnAlertDismissListener() {
                                            @Override
                                            public void onDismiss() {

                                            }
                                        }).show(getFragmentManager(), null);
                            }
                        } catch (ParseException e) {
                            Log.d("TAG", "ParseException error: " + e);
                            // On a parse failure a broadcast with action "toast_message" carries a
                            // fixed message in its "message" extra, and the earlier choice stays
                            // in place.
                            Intent intent = new Intent("toast_message");
                            intent.putExtra("message", "אירעה תקלה, אנא נסה שנית");
                            context.sendBroadcast(intent);
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
