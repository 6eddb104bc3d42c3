package com.ixrovio.main.settings.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.SpinnerAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.FuelType;
import com.ixrovio.util.models.VehicleType;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fuel Pricing Calc Fragment Class - includes the logic behind
 * the fuel pricing calculator feature.
 * <p>
 * User can choose a vehicle and a fuel type, fill in for
 * how much km he has gone with a liter of fuel, and we'll
 * calculate the price per kilometer.
 */
public class FuelPricingCalcFragment extends BaseFragment {

    private Spinner vehiclesSpinner, fuelsSpinner;
    private EditText kmPerLiterEdit;
    private Button calculateBtn;
    private ProgressBar progressBar;

    private ArrayList<VehicleType> vehicleTypes;
    private ArrayList<FuelType> fuelTypes;

    private BaseFragment containerFragment;

    /**
     * Get new instance of the fragment
     *
     * @param title     The title of the fragment
     * @param container The container fragment - in order to update the km price
     * @return BaseFragment drived fragment
     */
    public static BaseFragment getInstance(String title, BaseFragment container) {
        // The container is kept in a field instead of the arguments Bundle, so it is lost if the
        // system recreates the fragment, and savePrice then does nothing.
        FuelPricingCalcFragment fragment = new FuelPricingCalcFragment();
        fragment.setTitle(title);
        fragment.setContainerFragment(container);

        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fuel_pricing_calc, container, false);
    }

    @Override
    public void findViews(View view) {
        vehiclesSpinner = (Spinner) view.findViewById(R.id.fragment_fuel_pricing_calc_vehicle_type_spinner);
        fuelsSpinner = (Spinner) view.findViewById(R.id.fragment_fuel_pricing_calc_fuel_type_spinner);
        kmPerLiterEdit = (EditText) view.findViewById(R.id.fragment_fuel_pricing_calc_km_liter_edit);
        calculateBtn = (Button) view.findViewById(R.id.fragment_fuel_pricing_calc_calculate_button);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_fuel_pricing_calc_progress_bar);

        // The button stays enabled while data loads and while a calculation is running, so
        // repeated taps can send several calculate requests.
        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryCalculate();
            }
        });
    }

    @Override
    public void loadData() {
        // Fresh lists are made on every load. They are filled only in the request callbacks, so
        // they stay empty until the server answers.
        this.fuelTypes = new ArrayList<>();
        this.vehicleTypes = new ArrayList<>();

        getVehicleTypes();
    }

    /**
     * getVehicleTypes: Get all vehicle types
     * <p>
     * Endpoint: /fuel/vehiclesType
     * Method:   GET
     * Params:   None
     */
    private void getVehicleTypes() {
        new HttpRequest
                .Builder(context, attachedToContext, "fuel/vehiclesType",
                true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        // show loader
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getVehicleTypes onSuccess data: " + data);

                        // The body must be a JSON array; a body that is not one throws here, and
                        // the existing list is left unchanged.
                        ArrayList<VehicleType> response = VehicleType.convertJSONToArray(new JSONArray(data));

                        // fill the 'Vehicle Types' ArrayList
                        vehicleTypes.clear();
                        // The list is cleared before refilling so spinner positions keep matching
                        // list indexes if the data is loaded again; tryCalculate depends on that
                        // index match.
                        vehicleTypes.addAll(response);

                        // convert it to strings
                        final ArrayList<String> vehiclesHebNames = new ArrayList<>();
                        for (int i = 0; i < vehicleTypes.size(); ++i)
                            vehiclesHebNames.add(vehicleTypes.get(i).getHeName());

                        // update the UI
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // create the adapter
                                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(context, vehiclesHebNames);

                                // set it
                                vehiclesSpinner.setAdapter(spinnerAdapter);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String data) {
                        // Failures and errors are only logged; the spinners stay empty and the
                        // user sees no message.
                        Log.d("TAG", "getVehicleTypes onFailure data: " + data + " responseCode: " + statusCode);

                    }

                    @Override
                    public void onPostRequest() {
                        // Fuel types are fetched only after the vehicle request ends, success or
                        // failure, so the two requests never overlap. The loader shown in this
                        // request's onPreRequest stays visible until the fuel request's
                        // onPostRequest hides it.
                        getFuelTypes();
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getVehicleTypes onError error: " + error);

                    }
                });
    }

    /**
     * getFuelTypes: Get all fuel types
     * <p>
     * Endpoint: /fuel/fuelType
     * Method:   GET
     * Params:   None
     */
    private void getFuelTypes() {
        new HttpRequest
                .Builder(context, attachedToContext, "fuel/fuelType",
                true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "getFuelTypes onSuccess data: " + data);

                        ArrayList<FuelType> response = FuelType.convertJSONToArray(new JSONArray(data));

                        // fill the 'Fuel Types' ArrayList
                        fuelTypes.clear();
                        fuelTypes.addAll(response);

                        // convert it to strings
                        final ArrayList<String> fuelsHebNames = new ArrayList<>();
                        for (int i = 0; i < fuelTypes.size(); ++i)
                            fuelsHebNames.add(fuelTypes.get(i).getHebName());

                        // update the UI
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // create the adapter
                                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(context, fuelsHebNames);

                                // set it
                                fuelsSpinner.setAdapter(spinnerAdapter);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String data) {
                        Log.d("TAG", "getFuelTypes onFailure data: " + data + " responseCode: " + statusCode);

                    }

                    @Override
                    public void onPostRequest() {
                        // hide loader
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "getFuelTypes onError error: " + error);

                    }
                });
    }

    /**
     * tryCalculate: Validate the data before the calculation
     */
    private void tryCalculate() {
        // Both lists are empty until their requests succeed, so pressing calculate before the
        // spinners are filled, or after a failed load, finds nothing selected (-1) and is refused
        // with a general error.
        if (vehiclesSpinner.getSelectedItemPosition() == -1 || fuelsSpinner.getSelectedItemPosition() == -1) {
            Toast.makeText(context, R.string.there_problem_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        }
        // save current choices
        int vehicleTypeId = vehicleTypes.get(vehiclesSpinner.getSelectedItemPosition()).getId();
        int fuelTypeId = fuelTypes.get(fuelsSpinner.getSelectedItemPosition()).getId();
        String sKmPerLiter = kmPerLiterEdit.getText().toString().trim();

        // check input EditText isn't empty
        if (sKmPerLiter.isEmpty()) {
            kmPerLiterEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // Text Double.parseDouble rejects, such as a lone ".", gets the same error as an empty
        // field; zero and negative values are passed to the server as they are.
        try {
            calculate(vehicleTypeId, fuelTypeId, Double.parseDouble(sKmPerLiter));
        } catch (NumberFormatException e) {
            kmPerLiterEdit.setError(getString(R.string.cant_leave_that_empty));
        }
    }

    /**
     * calculate: calculate the price per km for the vehicle type
     * <p>
     * Endpoint: /fuel/calculate
     * Method:   POST
     * Params:
     * {
     * "vehicleId"  :   {vehicle_id}
     * "fuelId"     :   {fuel_id}
     * "kmPerLitter":   {km_per_litter}
     * }
     */
    private void calculate(int vehicleId, int fuelId, double kmPerLitter) {
        new HttpRequest
                .Builder(context, attachedToContext, "fuel/calculate",
                true, HttpMethod.POST)
                .addToken()
                .addParams("fuelId", fuelId)
                .addParams("vehicleId", vehicleId)
                .addParams("kmPerLitter", kmPerLitter)
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        // show loader
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "calculate onSuccess data: " + data);

                        // The response must be a JSON object with a numeric "estimatedPrice"; a
                        // missing key or non-JSON body makes this throw out of onSuccess, and then
                        // no dialog is shown.
                        final double price = new JSONObject(data).getDouble("estimatedPrice");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showCalculatedPriceDialog(price);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String data) {
                        Log.d("TAG", "calculate onFailure data: " + data + " responseCode: " + statusCode);

                    }

                    @Override
                    public void onPostRequest() {
                        // hide loader
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "calculate onError error: " + error);

                    }
                });
    }

    /**
     * showCalculatedPriceDialog: Show a dialog with the calculated price for each km,
     * and ask the user if he would like to save it
     *
     * @param price The calculated price per km
     */
    private void showCalculatedPriceDialog(final double price) {
        DialogManager
                .getConfirmCancelDialogInstance(context, getString(R.string.by_the_data_price_per_km),
                        String.format("%.2f", price) + "\n" + getString(R.string.estimated_price),
                        getString(R.string.save_price), getString(R.string.close), false, new DialogManager.OnConfirmOrCancelListener() {
                            @Override
                            public void onConfirm() {
                                // The price passed on is the unrounded value; savePrice does the
                                // rounding to two places.
                                savePrice(price);
                            }

                            @Override
                            public void onCancel() {
                            }
                        })
                .show(getFragmentManager(), null);
    }

    /**
     * savePrice: Pass the rounded price to the container fragment
     *
     * @param price The calculated price per km
     */
    private void savePrice(double price) {
        // Only a SettingsFragment container can take the price. With any other container, or none,
        // confirming the dialog does nothing.
        if (containerFragment != null && containerFragment instanceof SettingsFragment) {
            // Locale.US forces a '.' decimal separator so Double.parseDouble can read the string
            // back; a default locale using ',' would make the parse throw. Rounds half-up to two
            // places, e.g. 0.456 becomes "0.46" and then 0.46.
            price = Double.parseDouble(String.format(Locale.US, "%.2f", price));

            ((SettingsFragment) containerFragment).updateKmPrice(price);
        }
    }

    public void setContainerFragment(BaseFragment fragment) {
        this.containerFragment = fragment;
    }

}
