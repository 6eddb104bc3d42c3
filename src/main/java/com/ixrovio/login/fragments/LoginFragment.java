/*
 * Signs in an existing account by email and password. findViews binds the inputs, wires the login
 * button to login and makes the forgot-password text switch to ForgotPasswordFragment; loadData
 * sets the toolbar title. login checks the input on the device, then posts to the login endpoint
 * while the progress bar is shown. It hands the response or a refusal to the hosting
 * LoginActivity, the same hand-off the register screen uses.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.custom_views.MyToolbar;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;

public class LoginFragment extends BaseFragment {

    private EditText emailEdit, passwordEdit;
    private Button loginBtn;
    private LinearLayout loginGoogleBtn;
    private TextView forgotPassBtn;
    private ProgressBar progressBar;
    private MyToolbar toolbar;

    /**
     * Stores the title through setTitle so loadData can put it in the toolbar.
     */
    public static BaseFragment getInstance(String title) {
        LoginFragment fragment = new LoginFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void findViews(View view) {
        emailEdit = view.findViewById(R.id.fragment_login_email_edit);
        passwordEdit = view.findViewById(R.id.fragment_login_password_edit);
        loginBtn = view.findViewById(R.id.fragment_login_login_button);
        loginGoogleBtn = view.findViewById(R.id.fragment_login_login_with_google_btn);
        forgotPassBtn = view.findViewById(R.id.fragment_login_forgot_password_text);
        progressBar = view.findViewById(R.id.fragment_login_progress_bar);
        toolbar = view.findViewById(R.id.toolbar);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // Opens ForgotPasswordFragment through changeFragment, with its title taken from the
        // forgot_password string.
        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(ForgotPasswordFragment.getInstance(getString(R.string.forgot_password)), true);
            }
        });
    }

    @Override
    public void loadData() {
        toolbar.setTitle(getTitle());
    }

    /**
     * Checks stop at the first failing field: an empty email, then an email that does not match
     * Patterns.EMAIL_ADDRESS, then an empty password. So "user@" with an empty password flags only
     * the email. Both values are trimmed before they are checked and sent.
     */
    private void login() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        if (email.isEmpty()) {
            emailEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEdit.setError(getString(R.string.email_is_invalid));
            return;
        }

        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // Builds a POST to the login endpoint that carries only the email and password pairs.
        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "login", false, HttpMethod.POST);
        builder.addParams("email", email)
                .addParams("password", password);
        builder.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            // On success the request's handler and the raw response go to the activity's
            // authListener; the cast needs the host to be a LoginActivity.
            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                ((LoginActivity) context).authListener.onSuccess(handler, data);
            }

            @Override
            public void onError(String error) {

            }

            // Server refusals go to showRefusal with their code and message.
            @Override
            public void onFailure(int errorCode, String error) {
                ((LoginActivity) context).showRefusal(errorCode, error);
            }
        });
    }
}
