/*
 * Decides where a launch goes. With no saved token it opens login straight away. Otherwise it asks
 * the server to start a session, stores the returned profile and its user as the current ones, and
 * opens the main screen. Any failure ends on the login screen: a 400 refusal first shows an
 * explaining dialog, and other codes first show a snackbar. The progress bar stays visible until
 * the request finishes, whatever its outcome.
 */
package com.ixrovio;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.ixrovio.login.LoginActivity;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Anchors the failure snackbar and is hidden once the request ends.
     */
    private View progressBar ;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Crash reporting is set up before the session request so that failures in it are reported
        // too.
        Fabric.with(this, new Crashlytics());
        progressBar = findViewById(R.id.activity_splash_progress_bar);
        preferences = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
        // The null default means only a token that was never stored counts as logged out; any
        // stored value goes on to server verification.
        if (preferences.getString(getString(R.string.token), null) == null) {
            Log.d("TAG", "SplashActivity no token is saved");
            changeActivity(LoginActivity.class, true, null);
        } else {
            verifyUser();
        }
    }

    private void verifyUser() {
        Log.d("TAG", "manufacturer: " + Build.MANUFACTURER + " model: " + Build.MODEL);
        // Defaults to true, so daily tips are requested until the preference is explicitly written
        // as false.
        boolean showDailyTips = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE).getBoolean("show_daily_tips", true);
        // The session call carries the saved token and two query values: the tips flag and the
        // app's version name.
        new HttpRequest.Builder(SplashActivity.this, true, "profile/initiateSession", true, HttpMethod.GET)
                .addToken()
                .addParams("tip",showDailyTips)
                .addParams("version", GlobalMethods.getVersionName(this))
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onSuccess(final Handler handler, String data) throws Exception {
                        Log.d("TAG", " initiateSession onSuccess data: " + data);
                        Profile profile = Profile.convertFromJson(new JSONObject(data));
                        // A body that converts to no profile is handled as failure code -1, which
                        // falls to the non-400 branch: snackbar, then login.
                        if (profile == null) { onFailure(-1, ""); return; }
                        Profile.updateCurrenProfile(profile);
                        User.updateCurrentUser(profile.getUser());
                        // Navigation is posted through the given handler so it runs on that
                        // handler's thread rather than in the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                changeActivity(MainActivity.class, true, null);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "initiateSession onFailure error: " + data + " responseCode: " + responseCode);
                        try {
                            // Only 400 carries a JSON reason; any other code, including -1 from
                            // onSuccess, gets the generic message.
                            if (responseCode == 400) {
                                JSONObject jsonObject = new JSONObject(data);
                                // A missing "error" counts as 1. So {} or {"error":1} shows the
                                // licence-over texts, while {"error":2} or any other value shows
                                // the blocked texts.
                                String title = (jsonObject.optInt("error", 1) == 1) ? getString(R.string.license_is_over) : getString(R.string.user_blocked) ;
                                String msg = (jsonObject.optInt("error", 1) == 1) ? getString(R.string.call_management_to_buy_new_license) : getString(R.string.call_management_to_understand_why) ;
                                DialogManager.getAlertDialogInstance(SplashActivity.this, title, msg, getString(R.string.ok), false, new DialogManager.OnAlertDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        // Login opens only after the user dismisses the dialog, so
                                        // the reason is read first.
                                        changeActivity(LoginActivity.class, true, null);
                                    }
                                }).show(getSupportFragmentManager(), null);
                            } else {
                                Snackbar.make(progressBar, getString(R.string.there_problem_try_again_later), Snackbar.LENGTH_LONG).show();
                                changeActivity(LoginActivity.class, true, null);
                            }
                        } catch (JSONException e) {
                            Log.d("TAG", "initiateSession onFailure catch error: " + e);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "initiateSession onError error: " + error);
                        // Transport errors skip any message and go straight to login.
                        changeActivity(LoginActivity.class, true, null);
                    }

                    @Override
                    public void onPreRequest() {
                    }

                    @Override
                    public void onPostRequest() {
                        // Runs after success and failure alike, so the bar never stays on screen.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
