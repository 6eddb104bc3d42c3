/*
 * Collects a new account's name, email, password, phone number and country code, checks them on
 * the device and posts them as a register request. The factory stores a title that loadData later
 * puts in the toolbar, and findViews binds the inputs and wires the create button to register. The
 * progress bar is shown while the request runs. Both a successful response and a refusal are
 * handed to the hosting LoginActivity, so this fragment works only inside that activity.
 */
package com.ixrovio.login.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ixrovio.R;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.custom_views.MyToolbar;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.rilixtech.CountryCodePicker;

public class EmailRegisterFragment extends BaseFragment {
    private EditText nameEdit, emailEdit, passwordEdit, phoneEdit;
    private CountryCodePicker codePicker;
    private Button createBtn;
    private ProgressBar progressBar;
    private MyToolbar toolbar;

    /**
     * Builds the fragment and stores the title through setTitle; loadData reads it back with
     * getTitle to fill the toolbar.
     */
    public static BaseFragment getInstance(String title) {
        EmailRegisterFragment fragment = new EmailRegisterFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_register, container, false);
    }

    @Override
    public void findViews(View view) {
        nameEdit = view.findViewById(R.id.fragment_email_register_name_edit);
        emailEdit = view.findViewById(R.id.fragment_email_register_email_edit);
        passwordEdit = view.findViewById(R.id.fragment_email_register_password_edit);
        phoneEdit = view.findViewById(R.id.fragment_email_register_phone_edit);
        codePicker = view.findViewById(R.id.fragment_email_register_country_code_picker);
        createBtn = view.findViewById(R.id.fragment_email_register_create_button);
        progressBar = view.findViewById(R.id.fragment_email_register_progress_bar);
        toolbar = view.findViewById(R.id.toolbar);

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    @Override
    public void loadData() {
        toolbar.setTitle(getTitle());
    }

    /**
     * Checks run in field order and stop at the first problem, so each tap shows at most one
     * error. For example, with an empty name and a malformed email, only the name field gets an
     * error and nothing is sent. Every text field is trimmed first, so input made only of spaces
     * counts as empty.
     */
    private void register() {
        String name = nameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        // The country code comes straight from the picker and is not checked, unlike the text
        // fields.
        String code = codePicker.getSelectedCountryCode();

        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        if (email.isEmpty()) {
            emailEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // This runs after the empty check, so an empty email gets the empty message rather than
        // the invalid one; "user@" passes the first check and fails here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEdit.setError(getString(R.string.email_is_invalid));
            return;
        }

        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        if (phone.isEmpty()) {
            phoneEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }
        // Targets the register endpoint with POST; the keys added below are the names under which
        // each trimmed value is sent.
        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "register", false, HttpMethod.POST);
        builder.addParams("name", name)
                .addParams("email", email)
                .addParams("password", password)
                .addParams("phone", phone)
                .addParams("countryCode", code);

        builder.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                // Made visible before the request and hidden again in onPostRequest.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            // The request's handler and the raw response pass unchanged to the activity's
            // authListener, which handles them from here; the cast throws if the host is not a
            // LoginActivity.
            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                ((LoginActivity) context).authListener.onSuccess(handler, data);
            }

            @Override
            public void onError(String error) {

            }

            // Server refusals go to the activity's showRefusal with their status code and message.
            @Override
            public void onFailure(int errorCode, String error) {
                ((LoginActivity) context).showRefusal(errorCode, error);
            }
        });
    }
}
