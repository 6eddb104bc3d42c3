/*
 * Runs the side navigation panel. It shows the current user's picture, name, email, storage use
 * and unread message count, reveals the optional menu entries that the user's modules flag for
 * navigation, and hands each tap to MainActivity to swap the main screen. Five entries take part
 * in highlighting through DrawerButton; the others switch screens, open dialogs, the store page or
 * a mail composer without touching the highlight. Two broadcast receivers, registered in onCreate
 * and removed in onDestroy, refresh the header and the unread count. View fields are set only in
 * findViews, so loadData, the receivers and the public setters all rely on it having run.
 */
package com.ixrovio.main.drawer.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.places.fragments.PlacesFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.settings.fragments.SettingsFragment;
import com.ixrovio.main.suppliers.fragments.SuppliersFragment;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.Module;
import com.ixrovio.util.models.ModuleMini;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DrawerFragment extends MainFragment {

    /**
     * Broadcast action that makes the drawer reread the current user into its header and module
     * buttons.
     */
    public static final String PROFILE_UPDATE = "profile_update";
    /**
     * Broadcast action that carries a new unread count under NUMBER_OF_UNREAD_MESSAGES.
     */
    public static final String UPDATE_UNREAD_MESSAGES = "update_unread_messages";
    /**
     * Int extra key for that count.
     */
    public static final String NUMBER_OF_UNREAD_MESSAGES = "number_of_unread_messages";
    private LinearLayout homeBtn;
    private LinearLayout customersBtn;
    private LinearLayout businessRelationsBtn;
    private LinearLayout profileBtn;
    private LinearLayout settingsBtn;
    private LinearLayout advertiseBtn;
    private LinearLayout ratingBtn;
    private LinearLayout placesBtn;
    private LinearLayout supportBtn;
    private LinearLayout suppliersBtn;
    private RelativeLayout storageBtn;
    private RelativeLayout messagesBtn;
    private TextView logoutBtn;
    private ImageView profileImage;
    private TextView nameText;
    private TextView emailText;
    private TextView totalStorage;
    private TextView storageLeftText;
    private TextView unreadMessagesText;
    /**
     * Any PROFILE_UPDATE broadcast reruns setProfileData; the intent's contents are ignored.
     */
    private BroadcastReceiver updateProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProfileData();
        }
    };
    private BroadcastReceiver updateUnreadMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as 0. The count is stored in the profile first, so loadData
            // later shows the same number. For example, 3 gives the text "3" and a visible label;
            // 0 hides the label but keeps its space, since INVISIBLE rather than GONE is used.
            int numberOfUnreadMessages = intent.getIntExtra(NUMBER_OF_UNREAD_MESSAGES, 0);
            Profile.getCurrentProfile().setNumberOfUnreadMessages(numberOfUnreadMessages);
            unreadMessagesText.setText("" + numberOfUnreadMessages);
            unreadMessagesText.setVisibility(numberOfUnreadMessages == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };

    /**
     * setMain(true) is applied before the fragment is returned, so it is already set when any
     * lifecycle call runs.
     */
    public static DrawerFragment getInstance() {
        DrawerFragment fragment = new DrawerFragment();
        fragment.setMain(true);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each receiver is registered once here and unregistered once in onDestroy.
        // unregisterReceiver throws for a receiver that is not registered, so these two pairs must
        // stay matched.
        context.registerReceiver(updateProfileReceiver, new IntentFilter(PROFILE_UPDATE));
        context.registerReceiver(updateUnreadMessagesReceiver, new IntentFilter(UPDATE_UNREAD_MESSAGES));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(updateProfileReceiver);
        context.unregisterReceiver(updateUnreadMessagesReceiver);
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false; the fragment system attaches the returned view.
        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    @Override
    public void findViews(View view) {
        profileImage = view.findViewById(R.id.fragment_drawer_profile_image);
        nameText = view.findViewById(R.id.fragment_drawer_name_text);
        emailText = view.findViewById(R.id.fragment_drawer_email_text);
        logoutBtn = view.findViewById(R.id.fragment_drawer_logout_button);
        homeBtn = view.findViewById(R.id.fragment_drawer_home_btn);
        customersBtn = view.findViewById(R.id.fragment_drawer_customers_btn);
        businessRelationsBtn = view.findViewById(R.id.fragment_drawer_business_relations_btn);
        profileBtn = view.findViewById(R.id.fragment_drawer_profile_btn);
        settingsBtn = view.findViewById(R.id.fragment_drawer_settings_btn);
        advertiseBtn = view.findViewById(R.id.fragment_drawer_advertise_btn);
        ratingBtn = view.findViewById(R.id.fragment_drawer_rating_btn);
        placesBtn = view.findViewById(R.id.fragment_drawer_places_btn);
        supportBtn = view.findViewById(R.id.fragment_drawer_support_btn);
        suppliersBtn = view.findViewById(R.id.fragment_drawer_suppliers_btn);
        storageBtn = view.findViewById(R.id.fragment_drawer_storage_btn);
        totalStorage = view.findViewById(R.id.fragment_drawer_total_storage_text_view);
        storageLeftText = view.findViewById(R.id.fragment_drawer_storage_left_text);
        messagesBtn = view.findViewById(R.id.fragment_drawer_messages_btn);
        unreadMessagesText = view.findViewById(R.id.fragment_drawer_unread_messages_number_text);

        // Home uses the int overload with 0 instead of a new fragment instance, and tags the
        // change with HOME.
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAndChangeFragment(0, DrawerButton.HOME);
            }
        });

        customersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each highlighted entry builds a new fragment instance on every tap and passes it
                // to MainActivity together with its DrawerButton.
                selectAndChangeFragment(CustomersFragment.getInstance(false, getString(R.string.nav_customers),
                        CustomersFragment.FragmentType.DISPLAY, null), DrawerButton.CUSTOMERS);
            }
        });

        businessRelationsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAndChangeFragment(BusinessContactsFragment.getInstance(false,
                        getString(R.string.business_contacts),
                        BusinessContactsFragment.FragmentType.DISPLAY, null),
                        DrawerButton.BUSINESS_RELATIONS);
            }
        });

        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user's name is read at tap time, so the profile screen gets whatever name is
                // current then.
                selectAndChangeFragment(ProfileFragment.getInstance(false,
                        User.getCurrentUser().getName()), DrawerButton.PROFILE);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAndChangeFragment(SettingsFragment.getInstance(false,
                        getString(R.string.nav_settings)), DrawerButton.SETTINGS);
            }
        });

        // Messages, storage, places and suppliers call the two-argument changeFragmentFromDrawer
        // with no DrawerButton, since DrawerButton has no value for them.
        messagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).changeFragmentFromDrawer(MessagesFragment.getInstance(
                        getString(R.string.messages)), true);
            }
        });

        storageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).changeFragmentFromDrawer(MediaFragment.getInstance(
                        getString(R.string.media)), true);
            }
        });

        advertiseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvertiseDialog();
            }
        });

        ratingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "rating clicked");
                moveToPlayStore();
            }
        });

        placesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).changeFragmentFromDrawer(PlacesFragment
                        .getInstance(getString(R.string.places), PlacesFragment.FragmentType.DISPLAY, null), true);
            }
        });

        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalMethods.openMailWith(context, getString(R.string.report_email));
            }
        });

        suppliersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).changeFragmentFromDrawer(SuppliersFragment.getInstance(getString(R.string.suppliers)),
                        true);
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    @Override
    public void loadData() {
        int unreadMessages = Profile.getCurrentProfile().getNumberOfUnreadMessages();
        if (unreadMessages == 0) {
            // The label is hidden when the count is zero; a later count above zero shows it again.
            unreadMessagesText.setVisibility(View.INVISIBLE);
        } else {
            unreadMessagesText.setText("" + unreadMessages);
        }
        setProfileData();
        // The app starts on the dashboard.
        setButtonBackgroundColor(DrawerButton.HOME);
    }

    private void moveToPlayStore() {
        // The market: scheme asks an installed store app to open this app's page; the package name
        // is read at run time.
        String str = "market://details?id=" + context.getPackageName();
        Log.d("TAG", "play store url: " + str);
        Uri uri = Uri.parse(str);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity out of the history stack once it is left, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // If no app handles market: links, ActivityNotFoundException is caught and the same page
        // is opened as a web address instead; that fallback intent carries none of the flags
        // above.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void setProfileData() {
        User user = User.getCurrentUser();
        // Picasso resizes the picture to 100 by 100 pixels; setProfileImage uses the same size.
        Picasso.get().load(user.getImage()).resize(100, 100).into(profileImage);
        nameText.setText(user.getName());
        emailText.setText(user.getEmail());
        // The percentage is a whole number shown with a % sign; for example, 37 gives "37%".
        int percentage = GlobalMethods.calculateStorageUsePercentage();
        storageLeftText.setText(percentage + "%");
        // The storage amount is divided by 1,000,000 and cast to int, so fractions are dropped:
        // 2,500,000 gives "2MB".
        totalStorage.setText(getString(R.string.total_storage_title)
                + String.valueOf((int) (user.getStorageAmount() / 1000000)) + "MB");
        // Module buttons are updated last, on every header refresh, including each PROFILE_UPDATE
        // broadcast.
        checkUserModules(user);
    }

    private void showAdvertiseDialog() {
        // GlobalMethods shows the dialog and sends the request; this listener only reacts to the
        // outcome.
        GlobalMethods.showAdvertiseDialog(context, getFragmentManager(), attachedToContext,
                new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {

                    }

                    @Override
                    public void onSuccess(Handler handler, String data) throws Exception {
                        Log.d("TAG", "sendAdvertisementRequest onSuccess data: " + data);
                        // The confirmation dialog is posted through the handler rather than shown
                        // from inside this callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getAlertDialogInstance(context, null,
                                        getString(R.string.request_send_contact_soon),
                                        getString(R.string.ok), false, new DialogManager.OnAlertDismissListener() {
                                            @Override
                                            public void onDismiss() {

                                            }
                                        }).show(getFragmentManager(), null);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        // Status 400 gets its own dialog saying the request is already being
                        // handled; every other status is only logged, as are errors.
                        if (responseCode == 400) {
                            DialogManager.getAlertDialogInstance(context, null,
                                    getString(R.string.request_being_handled),
                                    getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                        @Override
                                        public void onDismiss() {

                                        }
                                    }).show(getFragmentManager(), null);
                            Log.d("TAG", "responseCode 400");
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

    /**
     * Only modules with isNav set are looked up. Buttons are only ever made visible here, never
     * hidden, so a module absent from the list leaves its button as it already was.
     */
    private void checkUserModules(User user) {
        ArrayList<ModuleMini> modules = user.getModules();
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).isNav()) {
                displayUserModule(Module.getModule(modules.get(i).getId()));
            }
        }
    }

    /**
     * Each recognised type shows one button; any other type is ignored. Home, messages, storage
     * and logout are not controlled here and keep their layout visibility.
     */
    private void displayUserModule(Module.ModuleType type) {
        if (type == Module.ModuleType.CUSTOMERS) {
            customersBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.BUSINESS_CONTACTS) {
            businessRelationsBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.PROFILE) {
            profileBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.SETTINGS) {
            settingsBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.ADVERTISE) {
            advertiseBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.RATING) {
            ratingBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.PLACES) {
            placesBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.SUPPORT) {
            supportBtn.setVisibility(View.VISIBLE);
        } else if (type == Module.ModuleType.SUPPLIERS) {
            suppliersBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both overloads forward to MainActivity with true and the tapped entry's DrawerButton; if the
     * context is not a MainActivity, the cast throws.
     */
    private void selectAndChangeFragment(int id, DrawerButton type) {
        ((MainActivity) context).changeFragmentFromDrawer(id, true, type);
    }

    private void selectAndChangeFragment(BaseFragment fragment, DrawerButton type) {
        ((MainActivity) context).changeFragmentFromDrawer(fragment, true, type);
    }

    /**
     * Exactly one of the five DrawerButton entries gets the grey background and the other four
     * turn transparent. For example, SETTINGS greys settings and clears home, customers, business
     * contacts and profile. Entries outside the enum never change colour here.
     */
    public void setButtonBackgroundColor(DrawerButton type) {
        homeBtn.setBackgroundColor(type == DrawerButton.HOME ? Color.parseColor("#aaaaaa") : Color.TRANSPARENT);
        customersBtn.setBackgroundColor(type == DrawerButton.CUSTOMERS ? Color.parseColor("#aaaaaa") : Color.TRANSPARENT);
        businessRelationsBtn.setBackgroundColor(type == DrawerButton.BUSINESS_RELATIONS ? Color.parseColor("#aaaaaa") : Color.TRANSPARENT);
        profileBtn.setBackgroundColor(type == DrawerButton.PROFILE ? Color.parseColor("#aaaaaa") : Color.TRANSPARENT);
        settingsBtn.setBackgroundColor(type == DrawerButton.SETTINGS ? Color.parseColor("#aaaaaa") : Color.TRANSPARENT);
    }

    private void showLogoutDialog() {
        // Confirm runs logout; cancel closes the dialog with no other effect.
        DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.logout), getString(R.string.are_you_sure_you_want_to_logout),
                getString(R.string.yes), getString(R.string.no), false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        logout();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void logout() {
        // A token-carrying GET is sent to profile/logout; its success, failure and error callbacks
        // only log.
        new HttpRequest.Builder(context, attachedToContext, "profile/logout", true, HttpMethod.GET)
                .addToken()
                .start(new OnHttpRequestListener<String>() {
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
                        // Local cleanup sits in onPostRequest rather than onSuccess. The whole
                        // prefs file is emptied with commit, which writes synchronously. Then the
                        // saved Profile and User are set to null, and the app moves to
                        // SplashActivity.
                        SharedPreferences prefs = context.getSharedPreferences
                                (getString(R.string.prefs_file), Context.MODE_PRIVATE);
                        prefs.edit().clear().commit();
                        Profile.setProfile(null);
                        User.setUser(null);
                        ((MainActivity) context).changeActivity(SplashActivity.class,
                                true, null);
                    }
                });
    }

    public void setProfileImage(String url) {
        // Swaps only the picture without rerunning setProfileData, using the same 100 by 100
        // resize as the header.
        Picasso.get().load(url).resize(100, 100).into(profileImage);
    }

    /**
     * The entries whose background setButtonBackgroundColor controls; one is passed with each
     * highlighted drawer screen change.
     */
    public enum DrawerButton {
        HOME, CUSTOMERS, BUSINESS_RELATIONS, PROFILE, SETTINGS
    }
}
