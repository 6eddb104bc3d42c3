package com.ixrovio.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.distance_measure.fragments.DistanceMeasureFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.profile.fragments.RegionsFragment;
import com.ixrovio.main.settings.fragments.FuelPriceCalculatorFragment;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.main.settings.fragments.SettingsFragment;
import com.ixrovio.main.weather.WeatherFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, personal details and the price-per-km calculator, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest extends AppTestSupport {

    private static final int FRAME = R.id.activity_main_frame_layout;

    // ---- main paths

    @Test
    public void settingsRowsChangePreferencesTheScreensFollow() throws Exception {
        signIn();
        prefs().edit().putBoolean("first_time", false).putBoolean("need_backup", false).commit();
        MainActivity main = startFromSplash(MainActivity.class);
        // the weekly backup reminder is due (no backup yet) and the daily tip came with the session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog(main, getString(R.string.backup_contacts_and_apps)), getString(R.string.no));
        assertNotNull(Profile.getCurrentProfile().getDailyTip());

        // distance measure, one way, then both ways chosen on the settings screen its button opens
        ((TabLayout) main.findViewById(R.id.fragment_dashboard_v2_tab_layout)).getTabAt(1).select();
        DistanceMeasureFragment distance = (DistanceMeasureFragment) waitForFragment(main, DistanceMeasureFragment.class);
        double oneWay = routeCost(distance);
        assertEquals(1.5 * lastKm, oneWay, 1.5); // the row shows whole km
        distance.getView().findViewById(R.id.fragment_distance_measure_calculate_ways_btn).performClick();
        waitForFragment(main, SettingsFragment.class);
        assertEquals(getString(R.string.one_way), rowValue(main, R.string.calculate_distance_measure));
        choose(main, R.string.calculate_distance_measure, R.string.both_ways);
        assertEquals("both_ways", prefs().getString("calculate_both_ways", null));
        main.onBackPressed();
        waitForFragment(main, DistanceMeasureFragment.class);
        assertEquals(2 * oneWay, routeCost(distance), 0.006);

        // the weather request's units: Celsius by default, then Fahrenheit
        main.onBackPressed();
        double celsius = currentTemperature(main);
        openSettings(main);
        choose(main, R.string.temperature_units, R.string.fahrenheit);
        assertFalse(prefs().getBoolean("is_celsius_format", true));
        main.findViewById(R.id.fragment_drawer_home_btn).performClick();
        double fahrenheit = currentTemperature(main);
        assertEquals(celsius * 9 / 5 + 32, fahrenheit, 2);

        // no daily tip and no backup reminder at the next start
        openSettings(main);
        choose(main, R.string.show_daily_tips, R.string.no);
        choose(main, R.string.backup_reminder, R.string.never);
        assertEquals(getString(R.string.never), rowValue(main, R.string.backup_reminder));
        prefs().edit().putLong("backup_millis", System.currentTimeMillis() - 40L * 24 * 3600 * 1000).commit();
        MainActivity again = startFromSplash(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Profile.getCurrentProfile().getDailyTip());
        assertNull(findDialog(again));
    }

    @Test
    public void personalDetailsSavedFromSettingsAndProfile() throws Exception {
        MainActivity main = startSignedIn();
        openSettings(main);
        row(main, R.string.personal_details_title).performClick();
        View form = waitForFragment(main, PersonalDetailsFragment.class).getView();
        assertEquals("Dana Cohen", text(form, R.id.fragment_personal_details_name_edit_text));
        type(form, R.id.fragment_personal_details_name_edit_text, "Dana Levi");
        type(form, R.id.fragment_personal_details_phone_edit_text, "0527654321");
        type(form, R.id.fragment_personal_details_city_edit_text, "Haifa");
        type(form, R.id.fragment_personal_details_km_price_edit_text, "2.25");
        form.findViewById(R.id.fragment_personal_details_male_radio_btn).performClick();
        pickCategory(main, form, "DJ");
        // regions: all of the North
        form.findViewById(R.id.fragment_personal_details_update_regions_btn).performClick();
        View regions = waitForFragment(main, RegionsFragment.class).getView();
        waitFor(() -> findText(regions, "North") != null);
        ((View) findText(regions, "North").getParent().getParent().getParent())
                .findViewById(R.id.main_region_list_item_choose_all_btn).performClick();
        regions.findViewById(R.id.fragment_regions_save_btn).performClick();
        waitForFragment(main, PersonalDetailsFragment.class);
        assertEquals("Upper Galilee, Haifa, Jezreel Valley", text(form, R.id.fragment_personal_details_regions_text));
        form.findViewById(R.id.fragment_personal_details_confirm_button).performClick();
        waitForFragment(main, SettingsFragment.class);

        JSONObject stored = storedUser();
        assertEquals("Dana Levi", stored.getString("name"));
        assertEquals("0527654321", stored.getString("phone"));
        assertEquals("Haifa", stored.getString("address"));
        assertEquals(2.25, stored.getDouble("kmPrice"), 0);
        assertTrue(stored.getBoolean("gender"));
        assertEquals("DJ", stored.getJSONObject("category").getString("name"));
        assertEquals(3, stored.getJSONArray("subRegions").length());
        assertEquals(getString(R.string.nis) + "2.25", rowValue(main, R.string.price_per_km));
        assertEquals("Dana Levi", text(main.findViewById(R.id.fragment_drawer_name_text)));

        // from the profile: a new phone, shown back there; the category is kept without re-picking
        main.findViewById(R.id.fragment_drawer_profile_btn).performClick();
        View profile = waitForFragment(main, ProfileFragment.class).getView();
        profile.findViewById(R.id.fragment_profile_edit_personal_data_btn).performClick();
        form = waitForFragment(main, PersonalDetailsFragment.class).getView();
        assertEquals("2.25", text(form, R.id.fragment_personal_details_km_price_edit_text));
        type(form, R.id.fragment_personal_details_phone_edit_text, "0541112222");
        form.findViewById(R.id.fragment_personal_details_confirm_button).performClick();
        waitForFragment(main, ProfileFragment.class);
        assertEquals("0541112222", text(profile, R.id.fragment_profile_phone_text));
        assertEquals("0541112222", storedUser().getString("phone"));
        assertEquals("DJ", storedUser().getJSONObject("category").getString("name"));
        assertEquals(3, storedUser().getJSONArray("subRegions").length());
    }

    @Test
    public void priceCalculatorSavesThePricePerKm() throws Exception {
        MainActivity main = startSignedIn();
        openSettings(main);
        row(main, R.string.price_per_km).findViewById(R.id.setting_list_item_help_text).performClick();
        click(dialog(main, getString(R.string.price_per_km_help)), getString(R.string.close));
        row(main, R.string.price_per_km).performClick();
        View calc = openCalculator(main);
        fill(calc, "Diesel", 10, false, "100000", "10", "3000");
        addExpense(main, calc, "Parking", "100", true);
        // 6.6 / 10 km per litre + (3000 + 12 * 100 + 10% of 100000) / 20000 km a year
        View result = calculate(main, calc, "1.37");
        click(result, getString(R.string.save_price));
        waitFor(() -> User.getCurrentUser().getKmPrice() == 1.37);
        assertEquals(1.37, storedUser().getDouble("kmPrice"), 0);
        main.onBackPressed();
        waitForFragment(main, SettingsFragment.class);
        assertEquals(getString(R.string.nis) + "1.37", rowValue(main, R.string.price_per_km));
    }

    // ---- rules and error paths

    @Test
    public void pricePerKmInBothUnitsWithExtrasKeptBetweenVisits() throws Exception {
        MainActivity main = startSignedIn();
        openSettings(main);
        row(main, R.string.price_per_km).performClick();
        View calc = openCalculator(main);
        // litres per 100 km: 8 l/100km is 12.5 km/l; 6.9 / 12.5 = 0.552, with no other costs
        fill(calc, "Gasoline 95", 8, true, "", "", "");
        click(calculate(main, calc, "0.55"), getString(R.string.close));
        // an expense needs a name and a price
        calc.findViewById(R.id.fragment_fuel_calculator_add_expense_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.add_expense_dialog_add_btn).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.add_expense_dialog_name_edit)).getError());
        type(add.getWindow().getDecorView(), R.id.add_expense_dialog_name_edit, "Tolls");
        add.findViewById(R.id.add_expense_dialog_add_btn).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.add_expense_dialog_price_edit)).getError());
        add.dismiss();
        // monthly 50 is 600 a year, yearly 400 stays 400: 0.552 + 1000 / 20000 = 0.602
        addExpense(main, calc, "Parking", "50", true);
        addExpense(main, calc, "Wash", "400", false);
        addExpense(main, calc, "Gone", "9000", false);
        RecyclerView expenses = calc.findViewById(R.id.fragment_fuel_calculator_extra_expense_recycler);
        assertEquals(3, expenses.getAdapter().getItemCount());
        findText(expenses.getChildAt(2), "Delete").performClick();
        click(dialog(main, getString(R.string.are_you_sure_delete_expense)), getString(R.string.yes));
        assertEquals(2, expenses.getAdapter().getItemCount());
        click(calculate(main, calc, "0.60"), getString(R.string.close));

        // the next visit restores the inputs as entered, in litres per 100 km, and prices them the same
        main.onBackPressed();
        waitForFragment(main, SettingsFragment.class);
        row(main, R.string.price_per_km).performClick();
        calc = openCalculator(main);
        assertTrue(((android.widget.RadioButton) calc.findViewById(R.id.fragment_fuel_calculator_radio_button_2)).isChecked());
        assertEquals(8, Double.parseDouble(text(calc, R.id.fragment_fuel_calculator_radio_button_2_edit_text)), 0);
        assertEquals(2, ((RecyclerView) calc.findViewById(R.id.fragment_fuel_calculator_extra_expense_recycler)).getAdapter().getItemCount());
        click(calculate(main, calc, "0.60"), getString(R.string.close));
    }

    @Test
    public void personalDetailsFormChecksAndOtherCategory() throws Exception {
        MainActivity main = startSignedIn();
        openSettings(main);
        row(main, R.string.personal_details_title).performClick();
        View form = waitForFragment(main, PersonalDetailsFragment.class).getView();
        View confirm = form.findViewById(R.id.fragment_personal_details_confirm_button);
        // a phone must have 10 digits, and "Other" needs its text: nothing is sent
        type(form, R.id.fragment_personal_details_phone_edit_text, "052123");
        pickCategory(main, form, getString(R.string.other));
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_personal_details_category_edit_container).getVisibility());
        confirm.performClick();
        assertEquals(getString(R.string.invalid_phone), ((EditText) form.findViewById(R.id.fragment_personal_details_phone_edit_text)).getError().toString());
        assertEquals(getString(R.string.cant_leave_that_empty), ((EditText) form.findViewById(R.id.fragment_personal_details_category_edit)).getError().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragmentIn(main, FRAME) instanceof PersonalDetailsFragment);
        assertEquals("0501234567", storedUser().getString("phone"));
        // an empty phone is left as it was; the typed category is the user's
        type(form, R.id.fragment_personal_details_phone_edit_text, "");
        type(form, R.id.fragment_personal_details_category_edit, "Juggler");
        confirm.performClick();
        waitForFragment(main, SettingsFragment.class);
        assertEquals("Juggler", storedUser().getJSONObject("category").getString("name"));
        assertEquals("0501234567", storedUser().getString("phone"));
    }

    /** Calculate before the fuel types load is refused; a row tapped again while its delete runs deletes nothing more; prices that aren't numbers are marked. */
    @Test
    public void calculatorAndDetailsRefuseWhatTheyCantRead() throws Exception {
        MainActivity main = startSignedIn();
        openSettings(main);
        row(main, R.string.price_per_km).performClick();
        View early = fragmentIn(main, FRAME).getView();
        requestsDone();
        early.findViewById(R.id.fragment_fuel_calculator_calculate_button).performClick();
        assertEquals(getString(R.string.there_problem_try_again_later), ShadowToast.getTextOfLatestToast());

        View calc = openCalculator(main);
        calc.findViewById(R.id.fragment_fuel_calculator_add_expense_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        type(add.getWindow().getDecorView(), R.id.add_expense_dialog_name_edit, "Tolls");
        type(add.getWindow().getDecorView(), R.id.add_expense_dialog_price_edit, ".");
        add.findViewById(R.id.add_expense_dialog_add_btn).performClick();
        assertEquals(getString(R.string.cant_leave_that_empty), ((EditText) add.findViewById(R.id.add_expense_dialog_price_edit)).getError().toString());
        add.dismiss();
        addExpense(main, calc, "Parking", "50", true);
        addExpense(main, calc, "Wash", "400", false);
        RecyclerView expenses = calc.findViewById(R.id.fragment_fuel_calculator_extra_expense_recycler);
        TextView delete = findText(expenses.getChildAt(0), "Delete");
        for (int i = 0; i < 2; i++) {
            delete.performClick();
            click(dialog(main, getString(R.string.are_you_sure_delete_expense)), getString(R.string.yes));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, expenses.getAdapter().getItemCount());
        assertNotNull(findText(expenses, "Wash - 400.0 " + getString(R.string.yearly_brackets)));

        main.onBackPressed();
        waitForFragment(main, SettingsFragment.class);
        row(main, R.string.personal_details_title).performClick();
        View form = waitForFragment(main, PersonalDetailsFragment.class).getView();
        type(form, R.id.fragment_personal_details_km_price_edit_text, ".");
        form.findViewById(R.id.fragment_personal_details_confirm_button).performClick();
        assertEquals(getString(R.string.invalid_km_price), ((EditText) form.findViewById(R.id.fragment_personal_details_km_price_edit_text)).getError().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragmentIn(main, FRAME) instanceof PersonalDetailsFragment);
        assertEquals(1.5, storedUser().getDouble("kmPrice"), 0);
    }

    // ---- helpers

    private static String getString(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE);
    }

    private static Fragment waitForFragment(FragmentActivity a, Class<?> type) {
        waitFor(() -> type.isInstance(fragmentIn(a, FRAME)) && fragmentIn(a, FRAME).getView() != null);
        return fragmentIn(a, FRAME);
    }

    private static SettingsFragment openSettings(MainActivity main) {
        main.findViewById(R.id.fragment_drawer_settings_btn).performClick();
        return (SettingsFragment) waitForFragment(main, SettingsFragment.class);
    }

    /** The settings row with this title (its container). */
    private static View row(FragmentActivity a, int title) {
        shadowOf(Looper.getMainLooper()).idle();
        View list = fragmentIn(a, FRAME).getView().findViewById(R.id.fragment_settings_recycler);
        TextView t = findText(list, getString(title));
        assertNotNull("no row " + getString(title), t);
        return (View) t.getParent().getParent();
    }

    private static String rowValue(FragmentActivity a, int title) {
        return ((TextView) row(a, title).findViewById(R.id.setting_list_item_description_text)).getText().toString();
    }

    /** Taps a settings row and picks a value in its list dialog. */
    private static void choose(FragmentActivity a, int title, int value) {
        row(a, title).performClick();
        click(dialog(a, getString(title)), getString(value));
        assertEquals(getString(value), rowValue(a, title));
    }

    /** The shown DialogManager whose window holds this text. */
    private static View dialog(FragmentActivity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View d = findDialog(a);
        assertNotNull("no dialog", d);
        assertNotNull("no " + text + " in the dialog", findText(d, text));
        return d;
    }

    private static View findDialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogManager && ((DialogManager) f).getDialog() != null && ((DialogManager) f).getDialog().isShowing())
                return ((DialogManager) f).getDialog().getWindow().getDecorView();
        return null;
    }

    static void click(View root, String text) {
        TextView t = findText(root, text);
        assertNotNull("nothing reads " + text, t);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The signed-in user as the server keeps it. */
    private static JSONObject storedUser() throws Exception {
        String token = prefs().getString(getString(R.string.token), null);
        return call("GET", "api/profile/initiateSession", token, "").getJSONObject("user");
    }

    private static void pickCategory(FragmentActivity a, View form, String name) {
        waitFor(() -> {
            form.findViewById(R.id.fragment_personal_details_update_category_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return findDialog(a) != null;
        });
        click(dialog(a, name), name);
        assertEquals(name, text(form, R.id.fragment_personal_details_update_category_btn));
    }

    private static View openCalculator(MainActivity main) {
        View calc = waitForFragment(main, FuelPriceCalculatorFragment.class).getView();
        waitFor(() -> ((android.widget.Spinner) calc.findViewById(R.id.fragment_fuel_calculator_fuel_type_spinner)).getCount() > 0);
        return calc;
    }

    /** Fills the calculator: fuel type, consumption (per litre, or litres per 100 km), vehicle value, percent, insurance. */
    private static void fill(View calc, String fuel, double consumption, boolean per100, String value, String percent, String insurance) {
        android.widget.Spinner fuels = calc.findViewById(R.id.fragment_fuel_calculator_fuel_type_spinner);
        for (int i = 0; i < fuels.getCount(); i++)
            if (fuels.getItemAtPosition(i).toString().equals(fuel))
                fuels.setSelection(i);
        assertEquals(fuel, fuels.getSelectedItem().toString());
        calc.findViewById(per100 ? R.id.fragment_fuel_calculator_radio_button_2 : R.id.fragment_fuel_calculator_radio_button_1).performClick();
        type(calc, R.id.fragment_fuel_calculator_radio_button_2_edit_text, String.valueOf(consumption));
        type(calc, R.id.fragment_fuel_calculator_blai_edit_text, value);
        type(calc, R.id.fragment_fuel_calculator_percent_edit_text, percent);
        type(calc, R.id.fragment_fuel_calculator_insurance_edit_text, insurance);
    }

    private static void addExpense(FragmentActivity a, View calc, String name, String price, boolean monthly) {
        calc.findViewById(R.id.fragment_fuel_calculator_add_expense_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        View v = add.getWindow().getDecorView();
        type(v, R.id.add_expense_dialog_name_edit, name);
        type(v, R.id.add_expense_dialog_price_edit, price);
        ((android.widget.RadioGroup) v.findViewById(R.id.add_expense_dialog_radio_group)).check(monthly
                ? R.id.add_expense_dialog_monthly_rb : ((android.widget.RadioGroup) v.findViewById(R.id.add_expense_dialog_radio_group)).getChildAt(1).getId());
        v.findViewById(R.id.add_expense_dialog_add_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isShowing());
    }

    /** Presses calculate; the result dialog, which must show this price. */
    private static View calculate(FragmentActivity a, View calc, String price) {
        calc.findViewById(R.id.fragment_fuel_calculator_calculate_button).performClick();
        waitFor(() -> findDialog(a) != null);
        return dialog(a, price + "\n" + getString(R.string.estimated_price));
    }

    /** Calculates Tel Aviv - Haifa on the distance measure screen; the first route's cost. */
    private static double routeCost(DistanceMeasureFragment distance) {
        View v = distance.getView();
        type(v, R.id.fragment_distance_measure_start_edit, "Tel Aviv");
        type(v, R.id.fragment_distance_measure_destination_edit, "Haifa");
        Dialog before = ShadowDialog.getLatestDialog();
        v.findViewById(R.id.fragment_distance_measure_calculate_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog results = ShadowDialog.getLatestDialog();
        RecyclerView routes = results.findViewById(R.id.routes_results_dialog_recycler);
        routes.measure(0, 0);
        routes.layout(0, 0, 1000, 2000);
        View first = routes.getChildAt(0);
        lastKm = Double.parseDouble(((TextView) first.findViewById(R.id.route_list_item_distance_text)).getText().toString().replaceAll("[^0-9.]", ""));
        String cost = ((TextView) first.findViewById(R.id.route_list_item_cost_text)).getText().toString();
        results.dismiss();
        return Double.parseDouble(cost.replace(getString(R.string.nis), "").trim());
    }

    private static double lastKm;

    /** Opens the weather screen from the dashboard; the current temperature shown. */
    private static double currentTemperature(MainActivity main) {
        waitForFragment(main, com.ixrovio.main.DashboardFragmentV2.class);
        main.findViewById(R.id.fragment_dashboard_v2_weather_container).performClick();
        WeatherFragment weather = (WeatherFragment) waitForFragment(main, WeatherFragment.class);
        TextView temp = weather.getView().findViewById(R.id.fragment_weather_temp_text);
        waitFor(() -> temp.getText().toString().endsWith("°"));
        return Double.parseDouble(temp.getText().toString().replace("°", ""));
    }
}
