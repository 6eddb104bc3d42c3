package com.ixrovio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.drawer.fragments.DrawerFragment;
import com.ixrovio.main.drawer.fragments.DrawerFragment.DrawerButton;
import com.ixrovio.main.suppliers.fragments.SupplierDetailFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.feedback.FeedbackActivity;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Banner;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;
import com.ixrovio.util.permissions.PermissionManager;
import com.ixrovio.util.services.BackupService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /** Actions which registered(interested) by some components(like fragments) */
    public static final String FEEDBACK = "feedback";
    public static final String LOGOUT = "logout";
    public static final String MESSAGE = "message";
    public static final String TOAST_MESSAGE = "toast_message";
    public static final String NEED_BACKUP = "need_backup";
    public static final String OUT_OF_SPACE = "out_of_space";
    public static final String NOTIFICATION = "notification";
    public static final String STORAGE_USE_75_PERCENT = "storage_use_75_percent";
    public static final String ASK_BACKUP_PERMISSION_FROM_SERVICE = "ask_backup_permission_from_service";

    private static final long MINUTE = 1000 * 60;
    private static long HOUR = MINUTE * 60;
    private static long DAY = HOUR * 24;
    private static long WEEK = DAY * 7;
    public static final String MOVE_TO_FEEDBACK = "move_to_feedback";

    public static boolean isApplicationOnForeground = false;
    private static final String FIRST_TIME = "first_time";
    private static final String BACKUP_MILLIS = "backup_millis";
    private SharedPreferences preferences;
    private DrawerLayout mDrawerLayout;
    private Fragment visibleFragment;
    public static int screenWidth;
    public static int screenHeight;
    private boolean bannerPaused;
    private Banner banner;
    private RelativeLayout bannerContainer;
    private TextView bannerText;
    private ImageView bannerImage;
    private ProgressBar bannerProgressBar;
    private DrawerFragment drawerFragment;
    private NavigationView navigationView;
    private BaseFragment[] mainFragments;


    private BroadcastReceiver backupPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean need = PermissionManager.needToGetPermission(
                    MainActivity.this,
                    8, Manifest.permission.READ_CONTACTS);
            if(!need){
                Intent startIntent = new Intent(context, BackupService.class);
                startService(startIntent);
            }
        }
    };

    private BroadcastReceiver storageUseOver75PercentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.getAlertDialogInstance(MainActivity.this, null,
                    getString(R.string.storage_about_run_empty),
                    getString(R.string.close),
                    false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getSupportFragmentManager(), null);
        }
    };

    private BroadcastReceiver toastMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(MESSAGE);
            if(message != null && !message.isEmpty()) {
                final Snackbar snackbar = Snackbar.make(mDrawerLayout, message, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.dismiss();
                    }
                }, 5000);
            } else {
                sendBroadcast(new Intent("profile_update"));
            }
        }
    };
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Snackbar snackbar = Snackbar.make(mDrawerLayout, getString(R.string.new_message_received),
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.view), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = intent.getStringExtra("title");
                    String message = intent.getStringExtra("content");
                    showMessageDialog(title, message);
                }
            });
            snackbar.show();
        }
    };

    private void showMessageDialog(String title, String message) {
        DialogManager.getAlertDialogInstance(this, title, message,
                getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getSupportFragmentManager(), null);
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            HttpRequest.Builder logoutBuilder = new HttpRequest.Builder(context, true, "profile/logout",
                    true, HttpMethod.GET);
            logoutBuilder.addToken().start(new OnHttpRequestListener<String>() {
                @Override
                public void onPreRequest() {

                }

                @Override
                public void onSuccess(Handler handler, String data) throws Exception {
                    Log.d("TAG", "logout onSuccess data: " + data);
                }

                @Override
                public void onFailure(int responseCode, String data) {
                    Log.d("TAG", "logout onFailure data: " + data + " responseCode: " + responseCode);
                }

                @Override
                public void onError(String error) {
                    Log.d("TAG", "logout onError error: " + error);
                }

                @Override
                public void onPostRequest() {
                    SharedPreferences preferences = context.getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
                    preferences.edit().clear().commit();
                    MainActivity activity = (MainActivity) context;
                    activity.changeActivity(SplashActivity.class, true, null);
                }
            });
        }
    };

    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE).edit().putBoolean(MOVE_TO_FEEDBACK, true).commit();
            DialogManager.getConfirmCancelDialogInstance(context,
                    getString(R.string.well_be_happy_hear_your_feedback),
                    getString(R.string.click_open_to_write_feedback),
                    getString(R.string.open), getString(R.string.close), false,
                    new DialogManager.OnConfirmOrCancelListener() {
                        @Override
                        public void onConfirm() {
                            MainActivity activity = (MainActivity) context;
                            activity.changeActivity(FeedbackActivity.class, true, null);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show(getSupportFragmentManager(), null);
        }
    };
    private BroadcastReceiver outOfSpaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.getAlertDialogInstance(MainActivity.this,
                    getString(R.string.storage_ran_out),
                    getString(R.string.context_to_expand_storage),
                    getString(R.string.close),
                    false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getSupportFragmentManager(), null);
        }
    };

    private BroadcastReceiver updateUserImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (drawerFragment != null) {
                    drawerFragment.setProfileImage(intent.getStringExtra("userImage"));
                }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isApplicationOnForeground = true;
        if(bannerPaused){
            bannerPaused = false;
            loadBanner();
        }
        registerReceiver(outOfSpaceReceiver, new IntentFilter(OUT_OF_SPACE));
        registerReceiver(toastMessageReceiver, new IntentFilter(TOAST_MESSAGE));
        registerReceiver(notificationReceiver, new IntentFilter(NOTIFICATION));
        registerReceiver(logoutReceiver, new IntentFilter(LOGOUT));
        registerReceiver(feedbackReceiver, new IntentFilter(FEEDBACK));
        registerReceiver(backupPermissionReceiver, new IntentFilter(ASK_BACKUP_PERMISSION_FROM_SERVICE));
        registerReceiver(storageUseOver75PercentReceiver, new IntentFilter(STORAGE_USE_75_PERCENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isApplicationOnForeground = false;
        unregisterReceiver(outOfSpaceReceiver);
        unregisterReceiver(toastMessageReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(feedbackReceiver);
        unregisterReceiver(backupPermissionReceiver);
        unregisterReceiver(storageUseOver75PercentReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        Log.d("TAG", "token received: " + (token != null));
                    }
                });

        Crashlytics.setUserIdentifier("" + User.getCurrentUser().getId());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        mainFragments = new BaseFragment[] {
                        DashboardFragmentV2.getInstance(true, getString(R.string.nav_dashboard))
        };

        bannerContainer = (RelativeLayout)findViewById(R.id.activity_main_banner_container);
        bannerText = (TextView)findViewById(R.id.activity_main_banner_text);
        bannerImage = (ImageView)findViewById(R.id.activity_main_banner_image);
        bannerProgressBar = (ProgressBar)findViewById(R.id.activity_main_banner_progress_bar);

        bannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(banner != null) {
                    BaseFragment fragment = SupplierDetailFragment.getInstance(banner.getName(),
                            banner.getSupplierId(), true);
                    changeFragment(fragment, true, null);
                } else {
                    showAdvertiseDialog(v);
                }
            }
        });

        if(Constants.FLAVOR == Constants.Flavor.DEV){
            bannerContainer.setVisibility(View.GONE);
        }

        loadBanner();
        preferences = getSharedPreferences(getString(R.string.prefs_file), MODE_PRIVATE);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        changeFragment(mainFragments[0], true, DrawerButton.HOME);
        drawerFragment = DrawerFragment.getInstance();
        loadDrawer();
        notifyUserToCreateBackup(preferences);
    }

    private void loadDrawer() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_drawer_frame_layout, drawerFragment)
                .commitAllowingStateLoss();
    }

    private void showAdvertiseDialog(final View v){
        DialogManager.getConfirmCancelDialogInstance(this,
                getString(R.string.advertise_in_app), getString(R.string.do_you_want_contact_advertise_offer),
                getString(R.string.yes), getString(R.string.no), false,
                new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        sendAdvertisementRequest(v);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getSupportFragmentManager(), null);
    }

    private void sendAdvertisementRequest(final View v){
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder(this, true,
                "profile/adRequest", true, HttpMethod.GET);
        requestBuilder.addToken()
                .start(new OnHttpRequestListener() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, Object data) throws Exception {
                        Log.d("TAG", "sendAdvertisementRequest onSuccess data: " + data);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(v, R.string.request_send_contact_soon, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        if(responseCode == 400){
                            Snackbar.make(v, getString(R.string.request_being_handled), Snackbar.LENGTH_SHORT).show();
                        }
                        Log.d("TAG", "sendAdvertisementRequest onFailure data: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "sendAdvertisementRequest onError error: " + error);
                    }

                    @Override
                    public void onPostRequest() {

                    }
                });
    }

    private void loadBanner(){
        HttpRequest.Builder builder = new HttpRequest.Builder(this, true, "banner", true, HttpMethod.GET);
        builder.addToken().addParams("time",
                Profile.getCurrentProfile().getBannerTimeout()).start(new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "loadBanner onSuccess data: " + data);
                JSONObject jsonObject = new JSONObject(data);
                banner = Banner.convertJSONToBanner(jsonObject);
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "loadBanner onFailure data: " + data + " responseCode: " + responseCode);
                banner = null;
            }

            @Override
            public void onError(String error) {
                Log.d("TAG", "loadBanner onError data: " + error);
                banner = null;
            }

            @Override
            public void onPostRequest() {
                if(banner != null){
                    bannerText.setText(banner.getName());
                    bannerImage.setImageBitmap(banner.getBitmap());
                } else {
                    bannerImage.setImageBitmap(null);
                    bannerText.setText(R.string.marketing_advertise_in_app);
                }
                /**
                 * To show ads after every time when application goes in bg and come in foreground
                 * using onResume
                 */
                if(isApplicationOnForeground) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isApplicationOnForeground) {
                                loadBanner();
                            } else {
                                bannerPaused = true;
                            }
                        }
                    }, banner != null ? banner.getDuration() : Profile.getCurrentProfile().getBannerTimeout());
                } else {
                    bannerPaused = true;
                }
            }
        });
    }

    private void notifyUserToCreateBackup(final SharedPreferences preferences) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!preferences.getBoolean(FIRST_TIME, true)){
                    String backupType = preferences.getString("backup_reminder_interval", "week");
                    boolean need = preferences.getBoolean(NEED_BACKUP, false) || backupType.equals("none");
                    if(!need){
                        long backupMillis = preferences.getLong(BACKUP_MILLIS, -1);
                        long newMillis = Calendar.getInstance().getTimeInMillis();
                        long difference = newMillis - backupMillis;
                        long compareTime = backupType.equals("week") ? WEEK : 4 * WEEK;
                        if(backupMillis == -1 || difference >= compareTime) {
                            popBackupDialog(preferences);
                        }
                    }
                } else {
                    popBackupDialog(preferences);
                }
            }
        }, 300);
    }

    private void popBackupDialog(final SharedPreferences preferences) {
        DialogManager.getConfirmCancelDialogInstance(this, null,
                getString(R.string.backup_contacts_and_apps), getString(R.string.yes),
                getString(R.string.no), false,
                new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        preferences.edit().putBoolean(FIRST_TIME, false)
                                .putBoolean(NEED_BACKUP, true)
                                .putLong(BACKUP_MILLIS, Calendar.getInstance().getTimeInMillis()).apply();
                        if (!PermissionManager.needToGetPermission(MainActivity.this,
                                8, Manifest.permission.READ_CONTACTS)) {
                            startService(new Intent(MainActivity.this, BackupService.class));
                        }
                    }

                    @Override
                    public void onCancel() {
                        preferences.edit().putBoolean(FIRST_TIME, false)
                                .putBoolean(NEED_BACKUP, false)
                                .putLong(BACKUP_MILLIS, Calendar.getInstance().getTimeInMillis()).apply();
                    }
                }).show(getSupportFragmentManager(), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            BaseFragment fragment = (BaseFragment) fragments.get(fragments.size() - 1);
            if(fragment.isMain()){
                sendBroadcast(new Intent("profile_update"));
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
            GlobalMethods.hideKeyboard(this, findViewById(R.id.drawer_layout));
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            visibleFragment = fragments.get(fragments.size() - 1);
            if(visibleFragment instanceof MainFragment){
                if(visibleFragment instanceof DashboardFragmentV2){
                    drawerFragment.setButtonBackgroundColor(DrawerButton.HOME);
                }
            }
        } else {
            super.finish();
        }
    }

    private void showUnsavedAlert() {
        DialogManager.getConfirmCancelDialogInstance(this,
                getString(R.string.exit_without_save),
                getString(R.string.are_you_sure_leave_without_saving),
                getString(R.string.yes),
                getString(R.string.no), false,
                new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        getSupportFragmentManager().popBackStackImmediate();
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        visibleFragment = fragments.get(fragments.size() - 1);
                        if(visibleFragment instanceof MainFragment){
                            MainFragment fragment = (MainFragment)visibleFragment;
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public void lockDrawer(boolean lock) {
        if (lock) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void changeFragment(BaseFragment fragment, boolean addToBackStack, DrawerButton button) {
        if(button != null && drawerFragment != null){
            drawerFragment.setButtonBackgroundColor(button);
        }
        if(visibleFragment instanceof DashboardFragmentV2 && fragment instanceof DashboardFragmentV2){
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        visibleFragment = fragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(R.id.activity_main_frame_layout, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("permission_granted"));
            }
        } else if(requestCode == 3){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("read_contacts_permission_granted"));
            }
        } else if(requestCode == 4 || requestCode == 2) {
            // every requested permission must be granted
            boolean allGranted = true;
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if(allGranted) {
                sendBroadcast(new Intent("permission_granted"));
                // The dashboard asks for the calendar with code 4 and reads its events once granted.
                if (requestCode == 4 && visibleFragment instanceof DashboardFragmentV2)
                    ((DashboardFragmentV2) visibleFragment).getEvents();
            }
        } else if(requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("permission_granted"));
            }
        } else if(requestCode == 6){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("permission_granted_image"));
            }
        } else if(requestCode == 7){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("permission_granted_video"));
            }
        } else if(requestCode == 8){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, BackupService.class);
                startService(intent);
            }
        } else if(requestCode == 9) {
            Log.d("TAG", "hello");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendBroadcast(new Intent("read_contacts_permission_granted"));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(updateUserImageReceiver, new IntentFilter("USER_IMAGE_UPDATE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(updateUserImageReceiver);
    }

    public void changeFragmentFromDrawer(int positionInList, boolean addToBackStack, DrawerButton button) {
        BaseFragment fragment = mainFragments[positionInList];
        changeFragment(fragment, addToBackStack, button);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public void changeFragmentFromDrawer(BaseFragment fragment, boolean addToBackStack, DrawerButton button) {
        changeFragment(fragment, addToBackStack, button);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public void changeFragmentFromDrawer(BaseFragment fragment, boolean addToBackStack) {
        changeFragment(fragment, addToBackStack, null);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public int getBannerHeight() {
        return bannerContainer.getLayoutParams().height;
    }
}
