/*
 * Estimates a price per kilometer by sending the user's fuel consumption, vehicle value,
 * percentage, insurance and extra expenses to the server, then offers to pass the returned price
 * to the container settings screen. loadData sets up the expense list and its adapter, restores
 * the inputs last saved in shared preferences and requests the fuel types that fill the spinner.
 * Pressing calculate saves the current inputs, posts them, and on success shows the estimated
 * price in a dialog. Confirming that dialog rounds the price to two decimals and hands it on. Both
 * requests show the shared progress bar while they run.
 */
package com.ixrovio.main.settings.fragments;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.customers.adapters.SpinnerAdapter;
import com.ixrovio.main.settings.adapters.ExtraExpensesAdapter;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.ExtraExpense;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelPriceCalculatorFragment extends BaseFragment {

    private View progressBar;
    private Spinner fuelTypeSpinner;
    /**
     * Parallel to the spinner entries: the id at index i belongs to the fuel type name shown at
     * spinner position i, because both are filled in the same loop.
     */
    private List<Integer> fuelTypesId = new ArrayList<>();
    private RadioGroup radioGroup;
    private RecyclerView extraExpensesRecycler;
    private EditText consumptionET, vehicleValueET, percentET, insuranceET;
    private Button addExpenseBtn;

    /**
     * After loadData creates it, the adapter holds this same list object, the calculation reads it
     * and saveDataToSharedPrefs writes it, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<ExtraExpense> extraExpenses;
    private ExtraExpensesAdapter extraExpensesAdapter;

    /**
     * Screen that receives a saved price; it is set only through the setter, as getInstance does.
     */
    private BaseFragment containerFragment;

    private View.OnClickListener calculateBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the id at the selected spinner index, so the fuel types must have loaded into
            // the spinner before this lookup; until then nothing is selected (-1) and the
            // calculation is refused with a general error.
            if (fuelTypeSpinner.getSelectedItemPosition() == -1) {
                Toast.makeText(context, R.string.there_problem_try_again_later, Toast.LENGTH_SHORT).show();
                return;
            }
            int fuelTypeId = fuelTypesId.get(fuelTypeSpinner.getSelectedItemPosition());
            double kmPerLiter;
            boolean isDivided;

            // With the first option the field already holds km per liter; in either mode an empty
            // field gives 0.
            if (radioGroup.getCheckedRadioButtonId() == R.id.fragment_fuel_calculator_radio_button_1) {
                String km1 = consumptionET.getText().toString();
                kmPerLiter = !km1.isEmpty() ? Double.valueOf(km1) : 0;
                isDivided = false;
            } else {
                // input is liters per 100 km, converted to km per liter
                String km2 = consumptionET.getText().toString();
                // For example 8 liters per 100 km becomes 100 / 8 = 12.5 km per liter, and
                // isDivided records that this conversion was made.
                kmPerLiter = !km2.isEmpty() ? 100 / Double.valueOf(km2) : 0;
                isDivided = !km2.isEmpty();
            }

            String vehicleValueEdit = vehicleValueET.getText().toString();
            // Vehicle value and percentage are parsed as whole numbers and insurance as a decimal;
            // any empty field counts as 0.
            int vehicleValue = !vehicleValueEdit.isEmpty() ? Integer.parseInt(vehicleValueEdit) : 0;
            String percentageTxt = percentET.getText().toString();
            int percentage = !percentageTxt.isEmpty() ? Integer.parseInt(percentageTxt) : 0;
            String insuranceTxt = insuranceET.getText().toString();
            double insurancePrice = !insuranceTxt.isEmpty() ? Double.valueOf(insuranceTxt) : 0;

            // yearly sum of all extra expenses
            int totalExtras = 0;
            for (int i = 0; i < extraExpenses.size(); i++) {
                float price = extraExpenses.get(i).getPrice();
                // A monthly expense of 50 counts as 600 for the year, while a yearly one is added
                // as it is.
                if (extraExpenses.get(i).isMonthlyExpense())
                    price *= 12;
                totalExtras += price;
            }

            // The inputs are saved before the request, so they are kept even when the request
            // fails. A liters-per-100-km entry is saved as entered, not converted, so it is
            // restored into the same field unchanged.
            saveDataToSharedPrefs(isDivided ? Double.valueOf(consumptionET.getText().toString()) : kmPerLiter, isDivided, insurancePrice, vehicleValueEdit, percentage, extraExpenses);

            // The request carries the fuel id, the consumption already converted to km per liter,
            // the insurance, vehicle value, percentage and the yearly extras total, so the server
            // never receives the liters-per-100-km form.
            new HttpRequest.Builder(context, attachedToContext, "fuel", true, HttpMethod.POST)
                    .addToken()
                    .addParams("fuelId", fuelTypeId)
                    .addParams("kmPerLitter", kmPerLiter)
                    .addParams("insurancePrice", insurancePrice)
                    .addParams("vehicleValue", vehicleValue)
                    .addParams("percent", percentage)
                    .addParams("extras", totalExtras)
                    .start(new OnHttpRequestListener<String>() {
                        @Override
                        public void onPreRequest() {
                            // The progress bar stays visible from the start of the request until
                            // onPostRequest hides it.
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(Handler handler, String response) throws Exception {
                            // The estimate is read from the response's estimatedPrice field, and
                            // the dialog is posted through the handler so the UI work runs on the
                            // handler's thread.
                            final double price = new JSONObject(response).getDouble("estimatedPrice");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showCalculatedPriceDialog(price);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            // A failed request is only logged, and no dialog appears.
                            Log.d("TAG", "fail: " + response);
                        }

                        @Override
                        public void onPostRequest() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String error) {
                            Log.d("TAG", "error: " + error);
                        }
                    });
        }
    };

    /**
     * Creates the fragment with its title and with the screen that savePrice reports to; a
     * fragment built without that screen can still calculate but cannot save the price.
     */
    public static BaseFragment getInstance(String title, BaseFragment containerFragment) {
        FuelPriceCalculatorFragment fragment = new FuelPriceCalculatorFragment();
        fragment.setTitle(title);
        fragment.setContainerFragment(containerFragment);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fuel_price_calculator, container, false);
    }

    @Override
    public void findViews(View rootView) {
        // Only looks up views and wires listeners; loadData later uses the recycler and fields
        // found here.
        fuelTypeSpinner = rootView.findViewById(R.id.fragment_fuel_calculator_fuel_type_spinner);
        progressBar = rootView.findViewById(R.id.fragment_fuel_calculator_progress_bar);
        radioGroup = rootView.findViewById(R.id.fragment_fuel_calculator_radio_group);
        consumptionET = rootView.findViewById(R.id.fragment_fuel_calculator_radio_button_2_edit_text);
        vehicleValueET = rootView.findViewById(R.id.fragment_fuel_calculator_blai_edit_text);
        percentET = rootView.findViewById(R.id.fragment_fuel_calculator_percent_edit_text);
        insuranceET = rootView.findViewById(R.id.fragment_fuel_calculator_insurance_edit_text);
        extraExpensesRecycler = rootView.findViewById(R.id.fragment_fuel_calculator_extra_expense_recycler);
        addExpenseBtn = rootView.findViewById(R.id.fragment_fuel_calculator_add_expense_btn);

        rootView.findViewById(R.id.fragment_fuel_calculator_calculate_button)
                .setOnClickListener(calculateBtnClickListener);

        // Switching the consumption mode focuses the single consumption field, because both
        // options share it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                GlobalMethods.createEditTextFocus(context, consumptionET, true);
            }
        });

        addExpenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddExpenseDialog();
            }
        });
    }

    @Override
    public void loadData() {
        // The list is created before the adapter receives it and before saved data is restored
        // into it, so getPreviousData and the add dialog fill the very list the adapter shows.
        extraExpenses = new ArrayList<>();
        extraExpensesRecycler.setLayoutManager(new LinearLayoutManager(context));
        extraExpensesAdapter = new ExtraExpensesAdapter(context, extraExpenses, this);
        extraExpensesRecycler.setAdapter(extraExpensesAdapter);

        getPreviousData();
        getFuelTypes();
    }

    /**
     * Keys of the JSON object stored as one string under DATA_JSON in the app's preferences file;
     * saveDataToSharedPrefs and getPreviousData must use the same keys.
     */
    private static final String KM_PER_LITER = "km_per_liter";
    private static final String IS_DIVIDED = "is_divided";
    private static final String INSURANCE = "insurance";
    private static final String VEHICLE_VALUE = "vehicle_value";
    private static final String PERCENTAGE = "percentage";
    private static final String EXPENSES_ARRAY = "expenses_array";
    private static final String EXPENSE_NAME = "expense_name";
    private static final String EXPENSE_VALUE = "expense_value";
    private static final String EXPENSE_IS_MONTHLY = "expense_is_monthly";
    private static final String DATA_JSON = "data_json";

    private void getPreviousData() {
        try {
            String data = context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE)
                    .getString(DATA_JSON, null);
            // Nothing is restored until a calculation has saved data at least once, so until then
            // the fields stay as laid out.
            if (data != null) {
                JSONObject dataJson = new JSONObject(data);

                double kmPerLiter = dataJson.optDouble(KM_PER_LITER);
                boolean isDivided = dataJson.optBoolean(IS_DIVIDED);
                double insurance = dataJson.optDouble(INSURANCE);
                String vehicleValue = dataJson.optString(VEHICLE_VALUE);
                int percentage = dataJson.optInt(PERCENTAGE);
                JSONArray expenses = dataJson.optJSONArray(EXPENSES_ARRAY);

                // The list is cleared and refilled instead of replaced, which keeps the adapter's
                // reference valid; each stored price is narrowed back to float.
                extraExpenses.clear();
                for (int i = 0; i < expenses.length(); i++) {
                    JSONObject expense = expenses.getJSONObject(i);
                    String name = expense.optString(EXPENSE_NAME);
                    float price = (float) expense.optDouble(EXPENSE_VALUE);
                    boolean isMonthly = expense.optBoolean(EXPENSE_IS_MONTHLY);

                    extraExpenses.add(new ExtraExpense(name, price, isMonthly));
                }

                // Only the second option is ever checked here; when the saved value was already km
                // per liter, the group keeps whichever option it had.
                if (isDivided)
                    ((RadioButton) view.findViewById(R.id.fragment_fuel_calculator_radio_button_2))
                            .setChecked(true);
                // The stored value is written back as it was entered, e.g. 12.5 appears as "12.5".
                consumptionET.setText(kmPerLiter + "");
                insuranceET.setText(insurance + "");
                // Vehicle value is stored as the raw text the user typed, so it comes back exactly
                // as typed, including as an empty string.
                vehicleValueET.setText(vehicleValue);
                // Percentage comes back as an int, so a field left empty before saving is restored
                // as 0.
                percentET.setText(percentage + "");

                extraExpensesAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the inputs and the whole expense list into one JSON string and writes it with
     * apply, replacing any earlier save. Expenses added or deleted without a later calculation are
     * therefore not kept.
     */
    private void saveDataToSharedPrefs(double kmPerLiter, boolean isDivided, double insurance,
                                       String vehicleValue, int percentage, ArrayList<ExtraExpense> expenses) {
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put(KM_PER_LITER, kmPerLiter).put(IS_DIVIDED, isDivided).put(INSURANCE, insurance)
            .put(VEHICLE_VALUE, vehicleValue).put(PERCENTAGE, percentage);

            JSONArray expensesArray = new JSONArray();
            for (int i = 0; i < expenses.size(); i++) {
                JSONObject expense = new JSONObject();
                expense.put(EXPENSE_NAME, expenses.get(i).getName());
                expense.put(EXPENSE_VALUE, expenses.get(i).getPrice());
                expense.put(EXPENSE_IS_MONTHLY, expenses.get(i).isMonthlyExpense());

                expensesArray.put(expense);
            }

            dataJson.put(EXPENSES_ARRAY, expensesArray);

            context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
                    .putString(DATA_JSON, dataJson.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAddExpenseDialog() {
        // The dialog is built fresh on each call, with its own name, price and period views.
        View view = LayoutInflater.from(context).inflate(R.layout.add_expense_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();

        final EditText nameEdit = view.findViewById(R.id.add_expense_dialog_name_edit);
        final EditText priceEdit = view.findViewById(R.id.add_expense_dialog_price_edit);
        final RadioGroup radioGroup = view.findViewById(R.id.add_expense_dialog_radio_group);

        view.findViewById(R.id.add_expense_dialog_add_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEdit.getText().toString().trim();
                        String price = priceEdit.getText().toString().trim();

                        // An error leaves the dialog open so the user can correct the field; only
                        // a successful add dismisses it.
                        if (name.isEmpty()) {
                            nameEdit.setError(getString(R.string.cant_leave_that_empty));
                            return;
                        }

                        if (price.isEmpty()) {
                            priceEdit.setError(getString(R.string.cant_leave_that_empty));
                            return;
                        }

                        // Any period choice other than the monthly button, including no choice,
                        // makes the expense yearly.
                        boolean isMonthly = radioGroup.getCheckedRadioButtonId() ==
                                R.id.add_expense_dialog_monthly_rb;
                        // Float.parseFloat throws on price text that is not a number, such as a
                        // lone ".", which gets the same error as an empty price.
                        try {
                            extraExpenses.add(new ExtraExpense(name, Float.parseFloat(price), isMonthly));
                        } catch (NumberFormatException e) {
                            priceEdit.setError(getString(R.string.cant_leave_that_empty));
                            return;
                        }
                        extraExpensesAdapter.notifyDataSetChanged();

                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    private void showCalculatedPriceDialog(final double price) {
        // The message shows the price rounded to two decimals, so 0.4567 appears as 0.46, followed
        // by the estimated-price label; confirming saves the price and closing does nothing.
        DialogManager.getConfirmCancelDialogInstance(context,
                getString(R.string.by_the_data_price_per_km),
                String.format("%.2f", price) + "\n" + getString(R.string.estimated_price),
                getString(R.string.save_price), getString(R.string.close), false,
                new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        savePrice(price);
                    }

                    @Override
                    public void onCancel() {}
        }).show(getFragmentManager(), null);
    }

    private void savePrice(double price) {
        // The price goes only to a SettingsFragment container; with any other container, or none,
        // it is dropped without notice.
        if (containerFragment != null && containerFragment instanceof SettingsFragment) {
            // Formatting with Locale.US keeps a dot as the decimal mark so parseDouble can read
            // the text back; 0.4567 becomes "0.46" and then 0.46.
            double newVal = Double.parseDouble(String.format(Locale.US, "%.2f", price));
            ((SettingsFragment) containerFragment).updateKmPrice(newVal);
        }
    }

    /**
     * Fetches the fuel types with a GET to the same fuel endpoint that the calculation posts to.
     * The JSON array is parsed in onSuccess, and only the spinner update is posted through the
     * handler.
     */
    private void getFuelTypes() {
        new HttpRequest.Builder(context, attachedToContext, "fuel", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {
                        Log.d("TAG", response);

                        final ArrayList<String> fuelTypes = new ArrayList<>();

                        // Names are taken from hebName when the device language is he and from
                        // enName otherwise; every entry must have the chosen name field and an id.
                        String LANG = "enName";
                        if (GlobalMethods.getDeviceLanguage().equals("he"))
                            LANG = "hebName";

                        JSONArray fuelTypesArray = new JSONArray(response);
                        JSONObject fuelTypeObj;
                        for (int i = 0; i < fuelTypesArray.length(); i++) {
                            fuelTypeObj = fuelTypesArray.getJSONObject(i);

                            fuelTypes.add(fuelTypeObj.getString(LANG));
                            fuelTypesId.add(fuelTypeObj.getInt("id"));
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner is filled after parsing, and its positions then
                                // index into fuelTypesId.
                                fuelTypeSpinner.setAdapter(new SpinnerAdapter(context, fuelTypes));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        Log.d("TAG", "fail: " + response);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "error: " + error);
                    }
                });
    }

    /**
     * Called by getInstance; savePrice checks the stored value before it uses it.
     */
    public void setContainerFragment(BaseFragment containerFragment) {
        this.containerFragment = containerFragment;
    }
}
