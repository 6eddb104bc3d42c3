/*
 * Shows a form for a user's personal details, prefilled from the stored current user. It posts the
 * edited values to the profile update endpoint and, on success, stores the returned user,
 * broadcasts "profile_update" and leaves the screen. The subRegions list is built in loadData and
 * refilled in place by the regions picker. The categories list is filled by an asynchronous
 * request and read by the category dialog. chosenOption is set from the user or the dialog and
 * read when saving. loadData uses the views found in findViews, so it must run after it.
 */
package com.ixrovio.main.settings.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.login.fragments.TermsOfUseFragment;
import com.ixrovio.main.profile.fragments.RegionsFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Category;
import com.ixrovio.util.models.SubRegion;
import com.ixrovio.util.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type field decides whether the terms-of-use box is shown and required, which toolbar title
 * and first focused field are used, and where a successful save leads.
 */
public class PersonalDetailsFragment extends BaseFragment
{
    //region Views
    private EditText emailET;
    private EditText passET;
    private EditText confirmPassET;
    private View emailContainer;
    private View passContainer;
    private View confirmPassContainer;
    private EditText nameET;
    private EditText phoneET;
    private EditText cityET;
    private EditText kmPriceET;
    /**
     * Free-text category, read only when the chosen option is the localized "other" string; its
     * container is shown or hidden by the category dialog.
     */
    private EditText categoryEdit;
    private RadioGroup genderRadioGroup;
    private TextView regionsText;
    private TextView showTouText;
    private Button updateRegionsBtn;
    private Button updateCategoryBtn;
    private CheckBox touCheckBox;
    //endregion

    private View progressBar;
    private LinearLayout touContainer;
    private View categoryLayout;

    //region Members
    private String chosenOption = "";
    //endregion

    //region Objects
    private FragmentType type;
    /**
     * Replaced in loadData and afterwards only cleared and refilled. The same list object passed
     * to RegionsFragment therefore stays the one displayed and sent.
     */
    private ArrayList<SubRegion> subRegions;
    /**
     * Stays empty until the categories response arrives; while empty, the category button does
     * nothing.
     */
    private ArrayList<Category> categories;
    //endregion

    public enum FragmentType
    {
        SETTINGS,
        REGISTER,
        CHANGE_HOME_LOCATION_DASHBOARD, PROFILE, REGISTER_EMAIL
    }


    public PersonalDetailsFragment()
    {
    }

    //region Listeners
    RegionsFragment.OnRegionsChosenListener onRegionsChosenListener = new RegionsFragment.OnRegionsChosenListener()
    {
        // Copies the picked regions into the existing list and redraws the text. A cancel keeps
        // the earlier selection unchanged.
        @Override
        public void onSuccess(ArrayList<SubRegion> newSubRegions)
        {
            subRegions.clear();
            subRegions.addAll(newSubRegions);
            displayRegions();
        }

        @Override
        public void onCancel()
        {

        }
    };
    //endregion

    //region Getters, Setters and initializers
    public static BaseFragment getInstance(String title, FragmentType type)
    {
        // Title and type are set before the fragment is shown, so findViews and loadData can read
        // type.
        PersonalDetailsFragment personalDetailsFragment = new PersonalDetailsFragment();
        personalDetailsFragment.setTitle(title);
        personalDetailsFragment.setType(type);

        return personalDetailsFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_personal_details, container, false);
    }

    @Override
    public void findViews(View view)
    {
        // Read once only to prefill the fields; later changes to the stored user don't reach this
        // form until it is rebuilt.
        User user = User.getCurrentUser();
        emailET = (EditText) view.findViewById(R.id.fragment_personal_details_email_edit_text);
        passET = (EditText) view.findViewById(R.id.fragment_personal_details_password_edit_text);
        confirmPassET = (EditText) view.findViewById(R.id.fragment_personal_details_confirm_password_edit_text);
        emailContainer = view.findViewById(R.id.fragment_personal_details_email_container);
        passContainer = view.findViewById(R.id.fragment_personal_details_password_container);
        confirmPassContainer = view.findViewById(R.id.fragment_personal_details_confirm_pass_container);

        nameET = (EditText) view.findViewById(R.id.fragment_personal_details_name_edit_text);
        phoneET = (EditText) view.findViewById(R.id.fragment_personal_details_phone_edit_text);
        cityET = (EditText) view.findViewById(R.id.fragment_personal_details_city_edit_text);
        kmPriceET = (EditText) view.findViewById(R.id.fragment_personal_details_km_price_edit_text);
        categoryEdit = (EditText) view.findViewById(R.id.fragment_personal_details_category_edit);
        categoryLayout = view.findViewById(R.id.fragment_personal_details_category_edit_container);
        updateRegionsBtn = (Button) view.findViewById(R.id.fragment_personal_details_update_regions_btn);
        updateCategoryBtn = (Button) view.findViewById(R.id.fragment_personal_details_update_category_btn);

        genderRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_personal_details_gender_radio_group);
        regionsText = (TextView) view.findViewById(R.id.fragment_personal_details_regions_text);
        showTouText = (TextView) view.findViewById(R.id.fragment_personal_details_show_tou);

        touContainer = (LinearLayout) view.findViewById(R.id.fragment_personal_details_tou_container);
        touCheckBox = (CheckBox) view.findViewById(R.id.fragment_personal_details_tou_check_box);

        if (user != null)
        {
            // The literal text "null" is treated the same as a missing value, so it never appears
            // in a field.
            if (user.getName() != null && !user.getName().equals("null"))
                nameET.setText(user.getName());
            if (user.getAddress() != null && !user.getAddress().equals("null"))
                cityET.setText(user.getAddress());
            // Only positive prices are shown. A stored 0 leaves the field empty, and an empty
            // field is saved as 0 again.
            if (user.getKmPrice() > 0)
                kmPriceET.setText(user.getKmPrice() + "");
            // Here the category must have a non-null name, since getName() is dereferenced right
            // after the null check on the category. It is also the chosen option, so a save
            // without picking again sends the current category rather than an empty one.
            if (user.getCategory() != null && !user.getCategory().getName().isEmpty() && !user.getCategory().getName().equals("null"))
            {
                updateCategoryBtn.setText(user.getCategory().getName());
                chosenOption = user.getCategory().getName();
            }
            if (user.getPhone() != null && !user.getPhone().isEmpty() && !user.getPhone().equals("null"))
                phoneET.setText(user.getPhone());
            // isGender true selects male and false selects female, so one radio button is always
            // checked when a user exists.
            if (user.isGender())
                genderRadioGroup.check(R.id.fragment_personal_details_male_radio_btn);
            else
                genderRadioGroup.check(R.id.fragment_personal_details_female_radio_btn);
        }

        updateRegionsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeFragment(RegionsFragment.getInstance(getString(R.string.regions), subRegions, onRegionsChosenListener), true);
            }
        });

        updateCategoryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Before categories load, or if the server returned none, the tap is ignored
                // rather than opening an empty list.
                if (categories != null && !categories.isEmpty())
                {
                    showCategoryDialog();
                }
            }
        });

        showTouText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeFragment(TermsOfUseFragment.getInstance(getString(R.string.terms_of_user), TermsOfUseFragment.FragmentType.REGISTER), true);
            }
        });

        progressBar = view.findViewById(R.id.fragment_personal_details_progress_bar);

        view.findViewById(R.id.fragment_personal_details_confirm_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On the registration types an unchecked terms box blocks the save and shows a
                // message instead; other types save straight away.
                if (type == FragmentType.REGISTER_EMAIL || type == FragmentType.REGISTER)
                {
                    if (touCheckBox.isChecked())
                        updatePersonalDetails();
                    else
                        showTouConfirmDialog();
                }
                else
                    updatePersonalDetails();
            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        ((BaseActivity) context).setSupportActionBar(toolbar);
        ((BaseActivity) context).getSupportActionBar().setTitle(getString(type != FragmentType.REGISTER_EMAIL ? R.string.personal_details_title : R.string.register));
    }

    public void setType(FragmentType type)
    {
        this.type = type;
    }
    //endregion

    @Override
    public void loadData()
    {
        //set the necessary views
        emailContainer.setVisibility(View.GONE);
        passContainer.setVisibility(View.GONE);
        confirmPassContainer.setVisibility(View.GONE);
        if (type == FragmentType.REGISTER_EMAIL || type == FragmentType.REGISTER)
            touContainer.setVisibility(View.VISIBLE);
        else touContainer.setVisibility(View.GONE);

        User user = User.getCurrentUser();
        // Both lists are created fresh on each call. The categories request is started before the
        // user's regions are copied in, and its result lands in the new list.
        subRegions = new ArrayList<>();
        categories = new ArrayList<>();

        getAllCategories();

        if (user != null)
        {
            if (user.getSubRegions() != null)
                subRegions.addAll(user.getSubRegions());
        }

        displayRegions();

        // Focus is requested after 150 ms rather than at once. It goes to the email field for
        // REGISTER_EMAIL and to the name field otherwise.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                GlobalMethods.createEditTextFocus(context, type != FragmentType.REGISTER_EMAIL ? nameET : emailET, true);
            }
        }, 150);
    }

    private void showTouConfirmDialog()
    {
        // Only an OK button with an empty dismiss handler: the user must tick the box and press
        // confirm again.
        DialogManager.getAlertDialogInstance(context, null, getString(R.string.cant_register_accept_tou), getString(R.string.ok), false,
                new DialogManager.OnAlertDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {

                    }
                }).show(getFragmentManager(), null);
    }

    private void displayRegions()
    {
        // Joins region names with ", ", so regions A, B and C display as "A, B, C"; an empty list
        // clears the text.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < subRegions.size(); i++)
        {
            builder.append(subRegions.get(i).getName());
            if (i < subRegions.size() - 1)
                builder.append(", ");
        }

        regionsText.setText(builder.toString());
    }

    private void updatePersonalDetails()
    {
        String name = nameET.getText().toString().trim();
        String phone = phoneET.getText().toString().trim();
        String address = cityET.getText().toString().trim();
        String kmPriceString = kmPriceET.getText().toString().trim();
        // For example, a pick of "other" with "Plumbing" typed sends "Plumbing"; a pick of a
        // listed category sends its name and ignores the text box.
        String category = chosenOption;
        if (chosenOption.equals(getString(R.string.other)))
            category = categoryEdit.getText().toString().trim();

        // An empty km price is sent as 0. Any other text must parse as a double; text that
        // doesn't, such as a lone ".", is marked invalid below.
        double kmPrice;
        try
        {
            kmPrice = kmPriceString.isEmpty() ? 0 : Double.parseDouble(kmPriceString);
        }
        catch (NumberFormatException e)
        {
            kmPrice = Double.NaN;
        }

        // Sent as 1 only when the male button is checked; any other state sends 0.
        boolean gender = genderRadioGroup.getCheckedRadioButtonId() == R.id.fragment_personal_details_male_radio_btn;

        // Every check runs before the single return, so all invalid fields show their errors at
        // once instead of one at a time.
        boolean isValid = true;

        // Phone is optional, but when given it must be exactly 10 characters; only the length is
        // checked, so an 11-character entry fails and letters are not caught.
        if (!phone.isEmpty() && phone.length() != 10)
        {
            isValid = false;
            phoneET.setError(getString(R.string.invalid_phone));
        }
        if (Double.isNaN(kmPrice))
        {
            isValid = false;
            kmPriceET.setError(getString(R.string.invalid_km_price));
        }
        if (chosenOption.equals(getString(R.string.other)) && category.isEmpty())
        {
            isValid = false;
            categoryEdit.setError(getString(R.string.cant_leave_that_empty));
        }

        if (!isValid)
            return;

        // Region ids are joined with "," and no space, so ids 3 and 7 become "3,7"; no regions
        // sends an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < subRegions.size(); i++)
        {
            builder.append(subRegions.get(i).getId());

            if (i < subRegions.size() - 1)
                builder.append(",");
        }

        // The token is added to the request. Phone is added only when non-empty, so a cleared
        // phone field sends no phone parameter at all.
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder(context, attachedToContext, "/profile/updatePersonalDetails", true, HttpMethod.POST)
                .addToken()
                .addParams("name", name)
                .addParams("address", address)
                .addParams("kmPrice", kmPrice)
                .addParams("gender", gender ? 1 : 0)
                .addParams("regionIds", builder.toString())
                .addParams("category", category);

        if (!phone.isEmpty())
            requestBuilder.addParams("phone", phone);

        requestBuilder.start(new OnHttpRequestListener<String>()
        {
            @Override
            public void onPreRequest()
            {
                // The progress bar is shown before the request and hidden again in onPostRequest.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception
            {
                Log.d("TAG", "updatePersonalDetails onSuccess: " + data);

                // The server response replaces the stored current user. The broadcast then lets
                // other screens listening for "profile_update" refresh.
                User.updateCurrentUser(User.convertJsonToUser(new JSONObject(data)));

                context.sendBroadcast(new Intent("profile_update"));

                // Navigation is posted through the supplied handler rather than run inline in this
                // callback.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A REGISTER flow restarts at SplashActivity with the updated user; any
                        // other type just closes this screen.
                        if (type == FragmentType.REGISTER)
                            ((BaseActivity) context).changeActivity(SplashActivity.class, true, null);
                        else
                            closeFragment();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data)
            {
                // Failure and error are only logged. The progress bar is still hidden in
                // onPostRequest, and the form keeps its entered values for another try.
                Log.d("TAG", "updatePersonalDetails onFailure: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest()
            {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String data)
            {
                Log.d("TAG", "updatePersonalDetails onError: " + data);
            }
        });
    }

    private void register()
    {
        String email = emailET.getText().toString().trim();
        String pass = passET.getText().toString().trim();
        String confirmPass = confirmPassET.getText().toString().trim();
        String name = nameET.getText().toString().trim();
        String phone = phoneET.getText().toString().trim();
        String address = cityET.getText().toString().trim();
        String kmPriceString = kmPriceET.getText().toString().trim();
        String category = chosenOption;
        if (chosenOption.equals(getString(R.string.other)))
            category = categoryEdit.getText().toString().trim();
        // As in updatePersonalDetails, km price text that doesn't parse is marked invalid below.
        double kmPrice;
        try
        {
            kmPrice = kmPriceString.isEmpty() ? 0 : Double.parseDouble(kmPriceString);
        }
        catch (NumberFormatException e)
        {
            kmPrice = Double.NaN;
        }
        boolean gender = genderRadioGroup.getCheckedRadioButtonId() == R.id.fragment_personal_details_male_radio_btn;

        boolean isValid = true;

        if (email.isEmpty())
        {
            isValid = false;
            emailET.setError(getString(R.string.cant_leave_that_empty));
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            isValid = false;
            emailET.setError(getString(R.string.email_is_invalid));
        }
        if (pass.isEmpty())
        {
            isValid = false;
            passET.setError(getString(R.string.cant_leave_that_empty));
        }
        if (!pass.equals(confirmPass))
        {
            isValid = false;
            passET.setError(getString(R.string.password_dont_match));
        }
        if (name.isEmpty())
        {
            isValid = false;
            nameET.setError(getString(R.string.name_edit_text_error_message));
        }
        if (!phone.isEmpty() && phone.length() != 10)
        {
            isValid = false;
            phoneET.setError(getString(R.string.invalid_phone));
        }
        if (address.isEmpty())
        {
            isValid = false;
            cityET.setError(getString(R.string.address_edit_text_error_message));
        }
        if (Double.isNaN(kmPrice))
        {
            isValid = false;
            kmPriceET.setError(getString(R.string.invalid_km_price));
        }

        if (chosenOption.equals(getString(R.string.other)) && category.isEmpty())
        {
            isValid = false;
            categoryEdit.setError(getString(R.string.cant_leave_that_empty));
        }

        if (!isValid)
            return;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < subRegions.size(); i++)
        {
            builder.append(subRegions.get(i).getId());

            if (i < subRegions.size() - 1)
                builder.append(",");
        }

        HttpRequest.Builder requestBuilder = new HttpRequest.Builder(context, attachedToContext, "/register", true, HttpMethod.POST)
                .addToken()
                .addParams("email", email)
                .addParams("password", pass)
                .addParams("name", name)
                .addParams("address", address)
                .addParams("kmPrice", kmPrice)
                .addParams("gender", gender ? 1 : 0)
                .addParams("regionIds", builder.toString())
                .addParams("category", category);

        if (!phone.isEmpty())
            requestBuilder.addParams("phone", phone);

        requestBuilder.start(new OnHttpRequestListener<String>()
        {
            @Override
            public void onPreRequest()
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception
            {
                Log.d("TAG", "register onSuccess: " + data);

                User.updateCurrentUser(User.convertJsonToUser(new JSONObject(data)));

                context.sendBroadcast(new Intent("profile_update"));

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((BaseActivity) context).changeActivity(SplashActivity.class, true, null);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data)
            {
                Log.d("TAG", "updatePersonalDetails onFailure: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest()
            {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String data)
            {
                Log.d("TAG", "register onError: " + data);
            }
        });
    }


    private void getAllCategories()
    {
        // Fetches the category list with GET; its progress bar shares the same view as the save
        // requests.
        new HttpRequest.Builder(context, attachedToContext, "categories", false, HttpMethod.GET)
                .start(new OnHttpRequestListener<String>()
                {
                    @Override
                    public void onPreRequest()
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception
                    {
                        Log.d("TAG", "getAllCategories onSucces data: " + data);

                        // The response must be a JSON array; a parse failure throws out of
                        // onSuccess, and the list is then left unchanged.
                        ArrayList<Category> arrayList = Category.convertJSONToArray(new JSONArray(data));

                        // Clearing before adding replaces any earlier result instead of appending
                        // duplicates.
                        categories.clear();
                        categories.addAll(arrayList);
                    }

                    @Override
                    public void onFailure(int responseCode, String data)
                    {
                        Log.d("TAG", " getAllCategories onFailure data:" + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onPostRequest()
                    {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String data)
                    {
                        Log.d("TAG", " getAllCategories onError error:" + data);
                    }
                });
    }

    private void showCategoryDialog()
    {
        // One slot more than the category count, with the last slot holding "other". With 3
        // categories there are 4 options: names at 0 to 2 and "other" at 3.
        String[] options = new String[categories.size() + 1];

        for (int i = 0; i < options.length; i++)
        {
            if (i < options.length - 1)
                options[i] = categories.get(i).getName();
            else
                options[i] = getString(R.string.other);
        }

        DialogManager.getOnePickListDialogInstance(context, getString(R.string.categories), getString(R.string.cancel), options, false,
                new DialogManager.OnOnePickMadeListener()
                {
                    @Override
                    public void onSuccess(String option)
                    {
                        // The pick is stored and shown on the button right away, even before a
                        // save.
                        chosenOption = option;

                        updateCategoryBtn.setText(chosenOption);

                        // Choosing the last option, "other", shows the free-text field and focuses
                        // it after 200 ms; any other pick hides it again.
                        if (option.equals(options[options.length - 1]))
                        {
                            categoryLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    GlobalMethods.createEditTextFocus(context, categoryEdit, true);
                                }
                            }, 200);
                        }
                        else
                        {
                            categoryLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                }).show(getFragmentManager(), null);
    }
}
