/*
 * Shows the terms of use as a PDF and records the user's acceptance. findViews sets up the agree
 * button and the progress bar, and makes the toolbar the activity's action bar. loadData downloads
 * the terms PDF for the device language using the auth token and loads the file into the PDF
 * viewer. Tapping agree posts to the acceptTerms endpoint and, on success, moves the hosting
 * LoginActivity to the personal details screen in register mode. Failures in the download or the
 * acceptance are only logged.
 */
package com.ixrovio.login.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.http.DownloadFileHttpRequest;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * The fragment itself is the agree button's click listener, so onClick below handles that button.
 */
public class TermsOfUseFragment extends BaseFragment implements View.OnClickListener {

    private Button agreeBtn;
    private View progressBar;
    private TextView termsTextView;
    private Handler handler;
    PDFView pdfView;
    private FragmentType type;

    /**
     * Stores both the title and the mode; the mode is kept in type through setType.
     */
    public static BaseFragment getInstance(String title, FragmentType type) {
        TermsOfUseFragment fragment = new TermsOfUseFragment();
        fragment.setTitle(title);
        fragment.setType(type);
        return fragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false);
    }

    @Override
    public void findViews(View view) {
        handler = new Handler();
        agreeBtn = view.findViewById(R.id.fragment_terms_of_use_agree_button);
        agreeBtn.setOnClickListener(this);
        progressBar = view.findViewById(R.id.fragment_terms_of_use_progress_bar);
        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        // The dark action bar theme is applied to the toolbar's context before the toolbar becomes
        // the support action bar. The title then comes from the terms_of_user string, not from
        // getTitle, and the cast needs the host to be a BaseActivity.
        mToolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        ((BaseActivity) context).setSupportActionBar(mToolbar);
        ((BaseActivity) context).getSupportActionBar().setTitle(getString(R.string.terms_of_user));

        pdfView = (PDFView) view.findViewById(R.id.fragment_terms_of_use_pdf_view);
    }

    @Override
    public void loadData() {
        // Requests profile/terms as a downloaded file, passing "pdf" to the builder and adding the
        // device language as lang plus the auth token.
        new DownloadFileHttpRequest.Builder(context, "profile/terms", true, HttpMethod.GET, "pdf")
                .addParams("lang", GlobalMethods.getDeviceLanguage()).addToken()
                .start(new OnHttpRequestListener<File>() {
                    @Override
                    public void onPreRequest() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Handler handler, final File data) throws Exception {
                        // This handler is the callback's parameter, which shadows the field
                        // created in findViews; loading the file into the PDF view is posted
                        // through it rather than done in the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfView.fromFile(data).load();
                            }
                        });
                    }

                    // The failure code and message are only written to the debug log; the screen
                    // gives the user no feedback.
                    @Override
                    public void onFailure(int errorCode, String error) {
                        Log.d("TAG", "failure code: " + errorCode);
                        Log.d("TAG", error);
                    }

                    @Override
                    public void onPostRequest() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "error");
                        Log.d("TAG", error);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Posts to profile/acceptTerms with only the auth token; both the pre and post hooks are
        // empty, so no progress is shown.
        HttpRequest.Builder builder = new HttpRequest.Builder(context, attachedToContext, "profile/acceptTerms", true, HttpMethod.POST);
        builder.addToken();
        builder.start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onPostRequest() {

            }

            // Acceptance opens PersonalDetailsFragment in REGISTER mode through the LoginActivity,
            // so this path needs that activity as host.
            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                ((LoginActivity) context).changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title), PersonalDetailsFragment.FragmentType.REGISTER), true);
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "acceptTerms onError: " + error);
            }

            @Override
            public void onFailure(int responseCode, String message) {
                Log.d("TAG", "acceptTerms onFailure: " + message + " responseCode: " + responseCode);
            }
        });
    }

    /**
     * Tells where the screen is opened from; getInstance takes one of these values and stores it.
     */
    public enum FragmentType {
        SETTINGS, REGISTER
    }

    public void setType(FragmentType type) {
        this.type = type;
    }
}
