/*
 * Lets the user name and describe an event at a given address and dates, while showing travel
 * time, travel cost and weather for that address. loadData starts a directions request when the
 * current user has an address, and a weather request in every case. Each request's onPostRequest
 * sets its own done flag and hides the progress bar only once the other flag is also set. A
 * directions result becomes a Route whose time fills the travel text, and the user's per-km price
 * turns its distance into a cost. The next button checks both text fields and passes the name, a
 * kind-prefixed description, the address and the dates to ConfirmEventFragment.
 */
package com.ixrovio.main.date_check;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.profile.fragments.CreateEventFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Route;
import com.ixrovio.util.models.User;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationCheckFragment extends BaseFragment {

    //Widgets
    private TextView travelTime,travelCost,weatherTempText;
    private EditText nameEdit,descEdit;
    private ProgressBar progressBar;
    private ImageView weatherIcon;
    /**
     * The cost container is made visible only when a route was found and the user's km price is
     * above zero.
     */
    private LinearLayout travelCostContainer, weatherContainer;
    private RelativeLayout nextBtn;

    //Vars
    private String address;
    /**
     * Its value is written before the description in moveToNextScreen.
     */
    private CreateEventFragment.EventKind kind;
    private Date startDate,endDate;
    /**
     * Set only when the directions status is OK and at least one route came back; the posted
     * runnable checks it for null before filling the travel texts.
     */
    private Route route;
    private Handler handler;
    /**
     * Done flags for the two requests, so the progress bar is hidden by whichever request finishes
     * second. loadData presets isDirectionsDone when it sends no directions request.
     */
    private boolean isDirectionsDone, isWeatherDone;

    /**
     * Get new instance of this fragment
     * @param title - title of the fragment
     * @param kind - kind of the event, written before its description
     * @param address - address of the event
     * @param startDate - start date of the event
     * @param endDate - end date of the event
     * @return fragment instance
     */
    public static BaseFragment getInstance(String title, CreateEventFragment.EventKind kind, String address, Date startDate, Date endDate){
        LocationCheckFragment locationCheckFragment=new LocationCheckFragment();
        locationCheckFragment.setTitle(title);
        locationCheckFragment.setKind(kind);
        locationCheckFragment.setAddress(address);
        locationCheckFragment.setStartDate(startDate);
        locationCheckFragment.setEndDate(endDate);
        return locationCheckFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_check,container,false);
    }

    @Override
    public void findViews(View view) {
        travelTime=(TextView)view.findViewById(R.id.fragment_location_check_travel_time_text);
        travelCost=(TextView)view.findViewById(R.id.fragment_location_check_travel_cost_text);
        travelCostContainer=(LinearLayout)view.findViewById(R.id.fragment_location_check_travel_cost_container);
        weatherTempText=(TextView)view.findViewById(R.id.fragment_location_check_weather_temp_text);
        weatherIcon=(ImageView)view.findViewById(R.id.fragment_location_check_weather_icon);
        weatherContainer=(LinearLayout)view.findViewById(R.id.fragment_location_check_weather_container);
        nameEdit=(EditText)view.findViewById(R.id.fragment_location_check_name_edit);
        descEdit=(EditText)view.findViewById(R.id.fragment_location_check_desc_edit);
        nextBtn=(RelativeLayout)view.findViewById(R.id.fragment_location_check_next_btn);
        progressBar=(ProgressBar)view.findViewById(R.id.fragment_location_check_progress_bar);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextScreen();
            }
        });
    }

    @Override
    public void loadData() {
        handler=new Handler();
        //Set travel time and cost if possible
        if(User.getUser()!=null && User.getCurrentUser().getAddress()!=null &&
                !User.getCurrentUser().getAddress().equals("null") && !User.getCurrentUser().getAddress().isEmpty()){
            getTravelData();
        }else{
            // No directions request is sent, so only the weather request is waited for.
            isDirectionsDone=true;
        }
        getWeatherData();
    }

    private void moveToNextScreen() {
        String name=nameEdit.getText().toString().trim();
        String desc=descEdit.getText().toString().trim();
        // Fields are checked in order and the method stops at the first empty one, so only one
        // error shows at a time. Text is trimmed first, so input of only whitespace counts as
        // empty.
        if(name.isEmpty()){
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        if(desc.isEmpty()){
            descEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        // The description is kept as "<kind value> - <text>", as CreateEventFragment writes it.
        changeFragment(ConfirmEventFragment.getInstance(getString(R.string.confirm_event),name,kind.getValue()+" - "+desc,address,startDate,endDate),true);
    }

    private void getTravelData() {
        //This callback will handle both getting directions and travel time and km
        GlobalMethods.getDirections(context, attachedToContext, User.getCurrentUser().getAddress(), address, false, startDate.getTime() / 1000, new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "getTravelData onSuccess data: " + data);
                JSONObject response = new JSONObject(data);
                String status = response.getString("status");
                // Only OK parses a route; OVER_QUERY_LIMIT and NOT_FOUND each post a dialog, and
                // any other status shows nothing.
                if(status.equals("OK")){
                    JSONArray routeArray = response.getJSONArray("routes");
                    if (routeArray.length() > 0) {
                        // Only the first route and the first leg of that route are used.
                        JSONObject routeResponse = routeArray.getJSONObject(0);
                        String summary = routeResponse.getString("summary");
                        JSONObject leg = routeResponse.getJSONArray("legs").getJSONObject(0);
                        String km = leg.getJSONObject("distance").getString("text");
                        //Prefer the duration with traffic when it is available
                        JSONObject durationInTraffic = leg.optJSONObject("duration_in_traffic");
                        String time = durationInTraffic != null ? durationInTraffic.getString("text")
                                : leg.getJSONObject("duration").getString("text");
                        LocationCheckFragment.this.route=new Route(summary, km, time);
                    }
                    // Posted even when routes is empty; in that case this response sets no route,
                    // and the null check below skips the travel texts.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(route!=null){
                                travelTime.setText(route.getTime());
                                // The cost shows only for a positive km price; at zero or below,
                                // the cost container keeps its layout visibility.
                                if(User.getCurrentUser().getKmPrice()>0){
                                    travelCostContainer.setVisibility(View.VISIBLE);
                                    // The number is taken from the distance text before its first
                                    // space, without thousands separators. For example, "12.5 km"
                                    // gives 12.5 and "1,234 km" gives 1234.
                                    double km=Float.parseFloat(route.getKm().split(" ")[0].replace(",",""));
                                    // The preference defaults to one_way, and any other stored
                                    // value doubles the cost to cover the return trip.
                                    boolean isOneWay=context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE).getString("calculate_both_ways","one_way").equals("one_way");
                                    // For example, 12.5 km at a price of 0.8 gives 10.0, or 20.0
                                    // both ways, shown as 20.00 after the currency string.
                                    double travelCost=km*User.getCurrentUser().getKmPrice();
                                    if(!isOneWay){
                                        travelCost=travelCost+travelCost;
                                    }
                                    // The pattern #0.00 keeps at least one integer digit and
                                    // exactly two decimals, so 0.5 prints as 0.50.
                                    DecimalFormat decim=new DecimalFormat("#0.00");
                                    String cost=decim.format(travelCost);
                                    LocationCheckFragment.this.travelCost.setText(context.getString(R.string.nis)+cost);
                                }
                            }
                        }
                    });
                }else{
                    if(status.equals("OVER_QUERY_LIMIT")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showQueryLimitDialog();
                            }
                        });
                    }else{
                        if(status.equals("NOT_FOUND")){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showAddressNotFoundDialog();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(int status, String data) {
                // Failures are only logged, and the travel texts keep their layout defaults.
                Log.d("TAG", "getTravelData onFailure data: " + data+" responseCode: "+status);
            }

            @Override
            public void onPostRequest() {
                isDirectionsDone=true;
                if(isWeatherDone){
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "getTravelData onError error: " + error);
            }
        });
    }

    /**
     * Show dialog letting user know address is not found
     */
    private void showAddressNotFoundDialog() {
        // Called only from getTravelData, through the posted runnable, when the directions status
        // is NOT_FOUND.
        DialogManager.getAlertDialogInstance(context,null,getString(R.string.address_not_found),getString(R.string.close),
                false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(),null);
    }

    /**
     * Show dialog letting user know service is not available
     */
    private void showQueryLimitDialog() {
        DialogManager.getAlertDialogInstance(context,null,getString(R.string.service_not_available_try_later),getString(R.string.close),
                false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(),null);
    }

    private void getWeatherData() {
        // Unlike the directions call, the start time goes in as milliseconds, as the last
        // argument.
        GlobalMethods.getWeatherAtSpecificDate(context, attachedToContext, address,
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getWeatherData onSuccess data: " + data);
                        JSONObject response = new JSONObject(data);
                        // Only the currently block is read: its icon name, which getWeatherIconRes
                        // maps to a drawable, and its temperature.
                        JSONObject currentWeather = response.getJSONObject("currently");
                        final String iconName = currentWeather.getString("icon");
                        final double temp = currentWeather.getDouble("temperature");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                weatherIcon.setImageResource(GlobalMethods.getWeatherIconRes(iconName));
                                // The cast truncates toward zero, so 23.7 shows as 23° and -1.5 as
                                // -1°.
                                weatherTempText.setText(String.valueOf((int) (temp)) + "°");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int status, String data) {
                        // A failed response hides the whole weather block.
                        weatherContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPostRequest() {
                        isWeatherDone=true;
                        if(isDirectionsDone){
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        weatherContainer.setVisibility(View.GONE);
                        // An address the geocoder can't find ends here with no request sent, so no
                        // onPostRequest follows to mark the weather done.
                        onPostRequest();
                    }
                },startDate.getTime());
    }

    /**
     * Used as the target of the directions request and the location for the weather request, and
     * passed on to ConfirmEventFragment.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setKind(CreateEventFragment.EventKind kind) {
        this.kind = kind;
    }

    /**
     * Must be set before loadData, because both requests read its time.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
