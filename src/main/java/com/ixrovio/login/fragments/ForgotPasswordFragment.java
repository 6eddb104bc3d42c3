/*
 * Sends a password reset request for the email the user types. findViews wires the send button to
 * resetPassword, which rejects an empty email and otherwise posts the email to the resetPassword
 * endpoint while the progress bar is visible. On success a snackbar confirms that a new password
 * was sent and the fragment closes itself; a refusal goes to the hosting LoginActivity.
 */
package com.ixrovio.login.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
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

public class ForgotPasswordFragment extends BaseFragment {
    private EditText emailEdit;
    private Button sendBtn;
    private ProgressBar progressBar;
    private MyToolbar toolbar;

    public static BaseFragment getInstance(String title) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void findViews(View view) {
        emailEdit = view.findViewById(R.id.fragment_forgot_password_email_edit);
        sendBtn = view.findViewById(R.id.fragment_forgot_password_send_button);
        progressBar = view.findViewById(R.id.fragment_forgot_password_progress_bar);
        toolbar = view.findViewById(R.id.toolbar);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });
    }

    /**
     * Only emptiness is checked here, not the email pattern that login and register use, so any
     * non-blank text is sent; surrounding spaces are trimmed before the check.
     */
    private void resetPassword() {
        String email = emailEdit.getText().toString().trim();

        if (email.isEmpty()) {
            emailEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "resetPassword", false, HttpMethod.POST);
        builder.addParams("email", email);
        // The listener is raw, so the success data arrives as Object, and it is never read.
        builder.start(new OnHttpRequestListener() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Handler handler, Object data) throws Exception {
                // Both UI steps go through the handler passed to onSuccess instead of running in
                // the callback itself; the snackbar is made first, then the fragment closes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(view, getString(R.string.new_password_sent), Snackbar.LENGTH_LONG).show();
                        closeFragment();
                    }
                });
            }

            @Override
            public void onError(String error) {

            }

            // Refusals are forwarded with their code and message to the activity's showRefusal.
            @Override
            public void onFailure(int errorCode, String error) {
                ((LoginActivity) context).showRefusal(errorCode, error);
            }
        });
    }

    /**
     * Fills the toolbar with the title stored by getInstance.
     */
    @Override
    public void loadData() {
        toolbar.setTitle(getTitle());
    }
}
