/*
 * Entry screen of the login flow that only routes taps. The info button opens a mail composer
 * addressed to the report_email string. The Google, sign-in and register buttons each call the
 * matching method on the hosting LoginActivity, which must be the host for those casts to succeed.
 * The screen loads no data.
 */
package com.ixrovio.login.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovio.R;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;

public class WelcomeFragment extends BaseFragment {
    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void findViews(View view) {
        // The address comes from resources and is passed with the context to
        // GlobalMethods.openMailWith.
        view.findViewById(R.id.fragment_login_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalMethods.openMailWith(context, getString(R.string.report_email));
            }
        });
        view.findViewById(R.id.fragment_login_google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) context).signInGoogle();
            }
        });
        view.findViewById(R.id.fragment_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) context).signIn();
            }
        });
        view.findViewById(R.id.fragment_login_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) context).register();
            }
        });
    }

    /**
     * Nothing to load here; the screen's only behaviour is the set of button listeners attached in
     * findViews.
     */
    @Override
    public void loadData() {

    }
}
