/*
 * Hosts the sign-in screens in one frame, starting on the welcome fragment and switching between
 * login, e-mail registration and personal-details fragments through changeFragment. A Google
 * sign-in result supplies account details. These, together with the device id, a device
 * description and the messaging token, are posted to auth. authListener saves the returned token
 * and, by status, either restarts the splash screen, which verifies that token, or opens the
 * registration details form. 400 refusals show a dialog picked by error code, and showRefusal
 * gives the e-mail forms the same handling.
 */
package com.ixrovio.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.login.fragments.EmailRegisterFragment;
import com.ixrovio.login.fragments.LoginFragment;
import com.ixrovio.login.fragments.WelcomeFragment;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.util.Consts;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Receives the session token written by authListener; the splash screen reads it from the same
     * file.
     */
    private SharedPreferences preferences;
    /**
     * Built in onCreate; signInGoogle depends on it being set.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set by onStart and onStop and passed to the auth request builder; it is null until onStart
     * first runs.
     */
    private Boolean isForeground;

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The welcome fragment is pushed onto the back stack, so the stack holds one entry at
        // rest, which onBackPressed relies on.
        changeFragment(new WelcomeFragment(), true);
        // requestEmail makes the account's e-mail available for the auth call.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        preferences = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case Consts.PHONE_VERIFICATION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A verified phone sends the user back through the splash screen, which checks
                    // the saved token with the server.
                    changeActivity(SplashActivity.class, true, null);
                } else {
                    Log.d("TAG", "phone verification cancel");
                }
                break;
            case Consts.GOOGLE_SIGN_IN_REQUEST_CODE:
                Log.d("TAG", "result code: " + resultCode);
                if (resultCode == RESULT_OK) {
                    // Account data is read only when the sign-in screen returned OK; any other
                    // result code is just logged.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task);
                } else {
                    Log.d("TAG", "error while google sign in");
                }
                break;
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException if sign-in failed; the catch leaves the user on the
            // current screen.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Accounts without a photo are sent with a fixed placeholder image link.
            final String photoURL = (account.getPhotoUrl() == null) ? "https://www.sunderland.ac.uk/assets/Upload/Your_Photo.png" : account.getPhotoUrl().toString();
            // Without a display name, the given and family names are joined; given "Ana" and
            // family "Lee" give "Ana Lee".
            String name = (account.getDisplayName() == null) ? account.getGivenName() + " " + account.getFamilyName() : account.getDisplayName() ;
            login(account.getId(), name, photoURL, account.getEmail());
        } catch (ApiException e) {
        }
    }

    private void login(String googleId, String name, String image, String email) {
        // The platform's ANDROID_ID is sent as the device id.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        // Nulls become empty strings so that deviceInfo keeps three comma-separated fields; a null
        // model gives "maker,,release".
        if (manufacturer == null) {
            manufacturer = "";
        }
        if (model == null) {
            model = "";
        }
        if (osVersion == null) {
            osVersion = "";
        }
        final String deviceInfo = manufacturer + "," + model + "," + osVersion;
        new HttpRequest.Builder(this, isForeground, "auth", false, HttpMethod.POST)
                .addParams("googleId", googleId)
                .addParams("name", name)
                .addParams("image", image)
                .addParams("email", email)
                .addParams("deviceId", androidId)
                .addParams("deviceInfo", deviceInfo)
                .addParams("fcmToken", FirebaseInstanceId.getInstance().getToken())
                .start(authListener);
    }

    /** Answers auth, and the e-mail login and registration, which return the same token and status. */
    public final OnHttpRequestListener<String> authListener = new OnHttpRequestListener<String>() {
        @Override
        public void onSuccess(final Handler handler, String data) throws Exception {
            Log.d("TAG", "profile data received");
            final JSONObject jsonObject = new JSONObject(data);
            // The token is stored before the status is checked, so every status that reaches this
            // point leaves a token for the next splash verification. A body without "token" or
            // "status" throws out of onSuccess.
            preferences.edit().putString(getString(R.string.token), jsonObject.getString("token")).apply();
            // Status 10 restarts the splash screen. Statuses 0, 1, 2 and 3 open the registration
            // details form. Any other status changes nothing on screen.
            if (jsonObject.getInt("status") == 10) {
                changeActivity(SplashActivity.class, true, null);
            } else if (jsonObject.getInt("status") == 1 || jsonObject.getInt("status") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title), PersonalDetailsFragment.FragmentType.REGISTER), true);
                    }
                });
            } else if (jsonObject.getInt("status") == 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title), PersonalDetailsFragment.FragmentType.REGISTER), true);
                    }
                });
            } else if (jsonObject.getInt("status") == 3) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title), PersonalDetailsFragment.FragmentType.REGISTER), true);
                    }
                });
            }
        }

        @Override
        public void onFailure(int responseCode, final String data) {
            Log.d("TAG", "failure");
            Log.d("TAG", responseCode + ": " + data);
            // Only 400 is explained to the user; other codes are only logged.
            if (responseCode == 400) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The error code picks both the title and the message: missing or 1 means the
                    // licence is over, 2 means the user is blocked, and any other value, for
                    // example 3, means the user is already registered on another device.
                    String title = (jsonObject.optInt("error", 1) == 1) ? getString(R.string.license_is_over) :
                            jsonObject.optInt("error", 1) == 2 ? getString(R.string.user_blocked) : getString(R.string.user_already_registered_with_different_device) ;
                    String msg = (jsonObject.optInt("error", 1) == 1) ? getString(R.string.call_management_to_buy_new_license) :
                            jsonObject.optInt("error", 1) == 2 ? getString(R.string.call_management_to_understand_why) : getString(R.string.contact_us_for_details) ;
                    DialogManager.getAlertDialogInstance(LoginActivity.this, title, msg, getString(R.string.ok), false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Dismissing the dialog reopens this activity, which starts again from
                            // the welcome fragment.
                            changeActivity(LoginActivity.class, true, null);
                        }
                    }).show(getSupportFragmentManager(), null);
                } catch (JSONException e) {
                    Log.d("TAG", "login onFailure JSONException : " + e);
                }
            }
        }

        @Override
        public void onError(final String error) {
            // Transport errors are only logged and leave the current screen as it is.
            Log.d("TAG", "error");
            Log.d("TAG", error);
        }

        @Override
        public void onPreRequest() {

        }

        @Override
        public void onPostRequest() {

        }
    };

    /** A refusal of the e-mail forms: the licence answers as auth's, any other with the server's reason. */
    public void showRefusal(int responseCode, String data) {
        // 400 answers share the licence and blocking dialogs of the auth flow.
        if (responseCode == 400) {
            authListener.onFailure(responseCode, data);
            return;
        }
        // The raw body is the fallback. A JSON body with an "error" field shows that field, so
        // {"error":"Wrong password"} shows Wrong password, while a non-JSON body is shown as it
        // is.
        String reason = data;
        try {
            reason = new JSONObject(data).getString("error");
        } catch (JSONException e) {
            Log.d("TAG", "showRefusal JSONException : " + e);
        }
        Snackbar.make(findViewById(R.id.activity_login_frame_layout), reason, Snackbar.LENGTH_LONG).show();
    }

    public void changeFragment(BaseFragment baseFragment, boolean isCommit) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // With isCommit true, Back returns to the fragment that was shown before.
        if (isCommit) transaction.addToBackStack(null);
        // Allowing state loss lets this run from posted callbacks even after the activity has
        // saved its state.
        transaction.replace(R.id.activity_login_frame_layout, baseFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Entries above the welcome fragment are popped one at a time; from the welcome fragment
        // itself, Back closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) getSupportFragmentManager().popBackStack();
        else super.finish();
    }

    public void signIn() {
        changeFragment(LoginFragment.getInstance(getString(R.string.login)),true);
    }

    public void register() {
        changeFragment(EmailRegisterFragment.getInstance(getString(R.string.create_account)),true);
    }

    public void signInGoogle() {
        // Signing out first makes Google show the account chooser each time instead of silently
        // reusing the last account.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back in onActivityResult under GOOGLE_SIGN_IN_REQUEST_CODE.
        startActivityForResult(signInIntent, Consts.GOOGLE_SIGN_IN_REQUEST_CODE);
    }
}
