package com.ixrovio.main.settings.fragments;

import android.content.Context;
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
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.main.settings.adapters.SettingsAdapter;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.SettingsTab;
import com.ixrovio.util.models.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The settings list: personal details, the price per km (FuelPriceCalculatorFragment calls back
 * updateKmPrice), and the preferences other screens read from the prefs file.
 */
public class SettingsFragment extends BaseFragment {

    private RecyclerView settingsRecycler;
    private ArrayList<SettingsTab> settingsTabs;
    private SettingsAdapter settingsAdapter;
    private SharedPreferences preferences;

    public static BaseFragment getInstance(boolean isMainFragment, String title) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setMain(isMainFragment);
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void findViews(View view) {
        settingsRecycler = view.findViewById(R.id.fragment_settings_recycler);
    }

    @Override
    public void loadData() {
        preferences = context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        settingsTabs = new ArrayList<>();
        settingsRecycler.setLayoutManager(new LinearLayoutManager(context));
        settingsAdapter = new SettingsAdapter(context, settingsTabs, this);
        settingsRecycler.setAdapter(settingsAdapter);
        setSettingsTabs();
    }

    /**
     * Back from personal details the user's km price may have changed.
     */
    @Override
    public void onOtherTime() {
        setSettingsTabs();
    }

    /**
     * Rebuilds the rows from the current user and prefs, so a changed value shows at once.
     */
    private void setSettingsTabs() {
        settingsTabs.clear();

        settingsTabs.add(new SettingsTab(getString(R.string.settings_general)));
        settingsTabs.add(new SettingsTab(getString(R.string.personal_details_title), null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title),
                        PersonalDetailsFragment.FragmentType.SETTINGS), true);
            }
        }));
        settingsTabs.add(getChoiceTab(R.string.show_daily_tips, "show_daily_tips",
                new int[]{R.string.yes, R.string.no}, true, false));
        settingsTabs.add(getChoiceTab(R.string.backup_reminder, "backup_reminder_interval",
                new int[]{R.string.every_week, R.string.every_month, R.string.never}, "week", "month", "none"));

        settingsTabs.add(new SettingsTab(getString(R.string.distance_measure)));
        settingsTabs.add(new SettingsTab(getString(R.string.price_per_km),
                getString(R.string.nis) + String.format("%.2f", User.getCurrentUser().getKmPrice()),
                getString(R.string.price_per_km_help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(FuelPriceCalculatorFragment.getInstance(getString(R.string.price_per_km), SettingsFragment.this), true);
            }
        }));
        settingsTabs.add(getChoiceTab(R.string.calculate_distance_measure, "calculate_both_ways",
                new int[]{R.string.one_way, R.string.both_ways}, "one_way", "both_ways"));

        settingsTabs.add(new SettingsTab(getString(R.string.nav_weather)));
        settingsTabs.add(getChoiceTab(R.string.temperature_units, "is_celsius_format",
                new int[]{R.string.celsius, R.string.fahrenheit}, true, false));

        settingsAdapter.notifyDataSetChanged();
    }

    /**
     * A row that shows the label of a pref's value and picks a new one from a list. values are
     * the stored values (String or Boolean) of the labels, and the first is the default the
     * readers of the pref use.
     */
    private SettingsTab getChoiceTab(final int titleRes, final String key, int[] labelsRes, final Object... values) {
        final String[] labels = new String[labelsRes.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = getString(labelsRes[i]);

        Object value = preferences.getAll().get(key);
        int index = Math.max(0, Arrays.asList(values).indexOf(value));

        return new SettingsTab(getString(titleRes), labels[index], null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getOnePickListDialogInstance(context, getString(titleRes), getString(R.string.cancel),
                        labels, false, new DialogManager.OnOnePickMadeListener() {
                            @Override
                            public void onSuccess(String item) {
                                Object newValue = values[Arrays.asList(labels).indexOf(item)];
                                SharedPreferences.Editor editor = preferences.edit();
                                if (newValue instanceof Boolean)
                                    editor.putBoolean(key, (Boolean) newValue);
                                else
                                    editor.putString(key, (String) newValue);
                                editor.commit();
                                setSettingsTabs();
                            }

                            @Override
                            public void onDismiss() {}
                        }).show(getFragmentManager(), null);
            }
        });
    }

    /**
     * Saves the new km price through the server as PersonalDetailsFragment saves the user's
     * details, sending the user's other details as they are.
     */
    public void updateKmPrice(double price) {
        User user = User.getCurrentUser();

        StringBuilder regionIds = new StringBuilder();
        for (int i = 0; user.getSubRegions() != null && i < user.getSubRegions().size(); i++) {
            regionIds.append(user.getSubRegions().get(i).getId());
            if (i < user.getSubRegions().size() - 1)
                regionIds.append(",");
        }

        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "/profile/updatePersonalDetails", true, HttpMethod.POST)
                .addToken()
                .addParams("name", textOf(user.getName()))
                .addParams("address", textOf(user.getAddress()))
                .addParams("kmPrice", price)
                .addParams("gender", user.isGender() ? 1 : 0)
                .addParams("regionIds", regionIds.toString())
                .addParams("category", user.getCategory() != null ? textOf(user.getCategory().getName()) : "");

        if (!textOf(user.getPhone()).isEmpty())
            builder.addParams("phone", user.getPhone());

        builder.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {}

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "updateKmPrice onSuccess: " + data);
                User.updateCurrentUser(User.convertJsonToUser(new JSONObject(data)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSettingsTabs();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "updateKmPrice onFailure: " + data + " responseCode: " + responseCode);
                Toast.makeText(context, R.string.there_problem_try_again_later, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostRequest() {}

            @Override
            public void onError(String error) {
                Log.d("TAG", "updateKmPrice onError: " + error);
                Toast.makeText(context, R.string.there_problem_try_again_later, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A missing value, or the text "null", is sent as "", as PersonalDetailsFragment sends an
     * empty field.
     */
    private String textOf(String text) {
        return text == null || text.equals("null") ? "" : text;
    }
}
