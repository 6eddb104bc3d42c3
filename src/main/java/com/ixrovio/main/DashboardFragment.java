/*
 * Runs the main dashboard screen: a two-column grid of module tiles built from the current user's
 * dashboard modules, a weather panel, a date-check button, and a set of dialogs that may appear
 * each time data loads. loadData turns each module id into a tile through getModule, and each
 * tile's click listener opens another screen or dialog. The send-info tile starts a chain of
 * calls: a galleries request, then a multi-pick dialog, then a share request whose returned link
 * goes to the system share sheet. The phone-number dialog and onActivityResult share the phoneEdit
 * field, which is meant to be non-null only while that dialog is open. A broadcast receiver is
 * registered in onCreate and removed in onDestroy, and it redraws the tiles on profile updates.
 */
package com.ixrovio.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.date_check.DateCheckFragment;
import com.ixrovio.main.distance_measure.fragments.DistanceMeasureFragment;
import com.ixrovio.main.drawer.fragments.DrawerFragment;
import com.ixrovio.main.events.EventsFragment;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.main.settings.fragments.SettingsFragment;
import com.ixrovio.main.weather.WeatherFragment;
import com.ixrovio.util.Consts;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.feedback.FeedbackActivity;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.BusinessContact;
import com.ixrovio.util.models.Customer;
import com.ixrovio.util.models.DailyTip;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.Module;
import com.ixrovio.util.models.ModuleMini;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends MainFragment {

    /**
     * Target of a send-info flow. The value is passed from the tile or picker callbacks, through
     * the gallery dialog, down to shareBusinessCardOrGallery.
     */
    private enum SendInfoTo {
        CUSTOMER, BUSINESS_CONTACT, PHONE_NUMBER
    }

    /**
     * Broadcast action that this fragment listens for from onCreate to onDestroy; receiving it
     * redraws the module grid.
     */
    public final static String PROFILE_UPDATE = "PROFILE_UPDATE";
    /**
     * Minimum growth in the user count before the "did you know" dialog shows again. For example,
     * if 120 is stored, the dialog first shows once the count reaches 130.
     */
    private final static int TOTAL_USERS_INCREMENT = 10;
    /**
     * SharedPreferences key holding the user count last shown, or the count stored on first run.
     */
    private final static String TOTAL_USERS = "total_users";
    private RecyclerView modulesRecycler;
    private TextView storageLeftText;
    private TextView messagesBtn;
    /**
     * Kept as a field so onActivityResult can write a picked contact's number into the open
     * dialog. It is set to null whenever that dialog closes, and the other code checks for null
     * before touching it.
     */
    private EditText phoneEdit;
    private LinearLayout totalUsersLayout;
    private LinearLayout weatherContainer;
    private TextView totalUsersText;
    private ModulesAdapter modulesAdapter;
    /**
     * Rebuilt from scratch on each loadData. When weather is enabled, its tile sits at index 0.
     */
    private ArrayList<Module> modules;
    /**
     * The pattern must match the zero-padded string built in showChooseDateDialog, or parsing
     * there fails.
     */
    private static SimpleDateFormat eventSdfDate = new SimpleDateFormat("dd/MM/yyyy");
    private ProgressBar progressBar;
    /**
     * Set by loadData when a dashboard module resolves to WEATHER. The span lookup reads it to
     * decide whether position 0 spans the full row.
     */
    private boolean hasWeather;

    /**
     * Factory that applies the main flag and title through MainFragment setters before the
     * fragment is attached.
     */
    public static BaseFragment getInstance(boolean isMain, String title) {
        DashboardFragment dashboardFragment = new DashboardFragment();
        dashboardFragment.setMain(isMain);
        dashboardFragment.setTitle(title);
        return dashboardFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Hands the dashboard's nav menu id to the base class before the layout is inflated.
        setNavMenuItemId(R.id.nav_dashboard);
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void findViews(View view) {
        messagesBtn = (TextView) view.findViewById(R.id.fragment_dashboard_messages_btn);
        storageLeftText = (TextView) view.findViewById(R.id.fragment_dashboard_storage_left_text);
        modulesRecycler = (RecyclerView) view.findViewById(R.id.fragment_dashboard_modules_recycler);
        weatherContainer = (LinearLayout) view.findViewById(R.id.fragment_dashboard_weather_container);
        totalUsersLayout = (LinearLayout) view.findViewById(R.id.fragment_dashboard_total_users_layout);
        totalUsersText = (TextView) view.findViewById(R.id.fragment_dashboard_total_users_text);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_dashboard_progress_bar);

        // The missing-home-location and address-error panels both open personal details in
        // CHANGE_HOME_LOCATION_DASHBOARD mode, because either way the address used for the weather
        // lookup needs editing.
        view.findViewById(R.id.fragment_dashboard_weather_missing_home_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title),
                        PersonalDetailsFragment.FragmentType.CHANGE_HOME_LOCATION_DASHBOARD), true);
            }
        });

        view.findViewById(R.id.fragment_dashboard_weather_address_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(PersonalDetailsFragment.getInstance(getString(R.string.personal_details_title),
                        PersonalDetailsFragment.FragmentType.CHANGE_HOME_LOCATION_DASHBOARD), true);
            }
        });

        // Tapping the weather panel opens the full weather screen, the same screen the WEATHER
        // tile opens.
        view.findViewById(R.id.fragment_dashboard_weather_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(WeatherFragment.getInstance(context), true);
            }
        });

        // The error text opens a mail composer addressed to the report email resource.
        view.findViewById(R.id.fragment_dashboard_error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalMethods.openMailWith(context, getString(R.string.report_email));
            }
        });

        messagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(MessagesFragment.getInstance(getString(R.string.messages)), true);
            }
        });

        view.findViewById(R.id.fragment_dashboard_check_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseDateDialog();
            }
        });
    }

    /**
     * Opens a date picker preset to today. The chosen date is turned into a dd/MM/yyyy string,
     * parsed back into a Date, and handed to DateCheckFragment.
     */
    private void showChooseDateDialog() {
        final Calendar calendar = Calendar.getInstance();
        //noinspection NullableProblems
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so the month is shifted to one-based before
                // formatting.
                month++;
                // Day and month are zero-padded to two digits to fit dd/MM/yyyy. For example, day
                // 5 with picker month 2 becomes "05/03/" followed by the year.
                String date = (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "/" + (month > 9 ? month : "0" + month) + "/" + year;
                Date finalDate;
                try {
                    finalDate = eventSdfDate.parse(date);
                    changeFragment(DateCheckFragment.getInstance(getString(R.string.date_check), finalDate), true);
                } catch (ParseException e) {
                    // On a parse failure no screen opens. The failure is reported through a
                    // "toast_message" broadcast carrying a "message" extra.
                    Intent intent = new Intent("toast_message");
                    intent.putExtra("message", "אירעה תקלה, אנא נסה שנית");
                    context.sendBroadcast(intent);
                }

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //returns the module as it depends on the current MainActivity / context
    private Module getModule(Module.ModuleType moduleType) {
        // Every case assigns module. Putting default on the CUSTOMERS case guarantees assignment,
        // so any unlisted type becomes a customers tile. PROFILE, SETTINGS and WEATHER use the
        // Module constructor without background and icon drawables.
        Module module;
        switch (moduleType) {
            case PROFILE:
                // Profile, customers and business contacts open through
                // MainActivity.changeFragmentFromDrawer with their DrawerButton instead of plain
                // changeFragment. The cast requires the host context to be MainActivity.
                module = new Module(Module.ModuleType.PROFILE, getString(R.string.nav_profile), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) context).changeFragmentFromDrawer(ProfileFragment.getInstance(false,
                                User.getCurrentUser().getName()), true, DrawerFragment.DrawerButton.PROFILE);
                    }
                });
                break;
            case CUSTOMERS:
            default:
                module = new Module(Module.ModuleType.CUSTOMERS, R.drawable.customers_background,
                        R.drawable.ic_customers_white, getString(R.string.nav_customers), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) context).changeFragmentFromDrawer(CustomersFragment.getInstance(false,
                                getString(R.string.nav_customers), CustomersFragment.FragmentType.DISPLAY, null), true, DrawerFragment.DrawerButton.CUSTOMERS);
                    }
                });
                break;
            case CALENDAR_ACTIVITIES:
                module = new Module(Module.ModuleType.CALENDAR_ACTIVITIES, R.drawable.calendar_background, R.drawable.ic_calendar_for_dashboard_white,
                        getString(R.string.calendar_activities), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeFragment(EventsFragment.getInstance(getString(R.string.calendar_activities)), true);
                    }
                });
                break;
            case BUSINESS_CONTACTS:
                module = new Module(Module.ModuleType.BUSINESS_CONTACTS, R.drawable.biz_relations_background, R.drawable.ic_biz_relations_white,
                        getString(R.string.business_relations), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) context).changeFragmentFromDrawer(BusinessContactsFragment.getInstance(false, getString(R.string.business_contacts),
                                BusinessContactsFragment.FragmentType.DISPLAY, null), true, DrawerFragment.DrawerButton.BUSINESS_RELATIONS);
                    }
                });
                break;
            case SEND_INFO:
                module = new Module(Module.ModuleType.SEND_INFO, R.drawable.send_info_background, R.drawable.ic_send_info_white,
                        getString(R.string.send_info), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Does nothing without a current user. A user whose settings are
                        // unfinished is sent to the business-card prompt; otherwise the gallery
                        // choice opens straight away.
                        User currUser = User.getCurrentUser();
                        if (currUser != null) {
                            if (currUser.isFinishedSettings()) {
                                showChooseGalleryOrBusinessCardDialog(SendInfoTo.CUSTOMER, 1, null);
                            } else {
                                showFinishSettingsDialog();
                            }
                        }
                    }
                });
                break;
            case SETTINGS:
                module = new Module(Module.ModuleType.SETTINGS, getString(R.string.nav_settings),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                changeFragment(SettingsFragment.getInstance(false, getString(R.string.nav_settings)), true);
                            }
                        });
                break;
            case WEATHER:
                module = new Module(Module.ModuleType.WEATHER, getString(R.string.nav_weather), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeFragment(WeatherFragment.getInstance(context), true);
                    }
                });
                break;
            case DISTANCE_MEASURE:
                module = new Module(Module.ModuleType.DISTANCE_MEASURE, R.drawable.distance_measurement_background,
                        R.drawable.ic_distance_measurement_white, getString(R.string.distance_measure), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeFragment(DistanceMeasureFragment.getInstance(getString(R.string.distance_measure)), true);
                    }
                });
                break;
            case ADVERTISE:
                module = new Module(Module.ModuleType.ADVERTISE, R.drawable.customers_background, R.drawable.ic_ads_white,
                        getString(R.string.want_to_advertise_in_app), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAdvertiseDialog();
                    }
                });
                break;
        }
        return module;
    }

    private void showAdvertiseDialog() {
        // GlobalMethods builds the advertise dialog and sends the request. This listener only
        // toggles the progress bar around the request and reports the outcome.
        GlobalMethods.showAdvertiseDialog(context, getFragmentManager(), attachedToContext, new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler uiHandler, String data) throws Exception {
                Log.d("TAG", "sendAdvertisementRequest onSuccess data: " + data);
                // onSuccess posts to uiHandler before showing the dialog, because fragment dialogs
                // must be shown on the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.getAlertDialogInstance(context, null, getString(R.string.request_send_contact_soon),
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
                // Only a 400 response produces user feedback, a dialog saying the request is
                // already being handled; every other failure code is only logged.
                if (responseCode == 400) {
                    DialogManager.getAlertDialogInstance(context, null, getString(R.string.request_being_handled),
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
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shown when the user has not finished settings. Confirming opens the business-card editor;
     * cancelling does nothing.
     */
    private void showFinishSettingsDialog() {
        DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.business_card_is_not_completed),
                getString(R.string.to_be_able_to_send_data_please_fill_commercial_details), getString(R.string.edit_business_card),
                getString(R.string.close), false, new DialogManager.OnConfirmOrCancelListener() {
                    @Override
                    public void onConfirm() {
                        changeFragment(EditBusinessCardFragment.getInstance(), true);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Builds the list of send targets. "To phone number" is always first, followed by customer and
     * business-contact entries only if the user has those modules. It scans all of the user's
     * modules, not only those flagged for the dashboard, so a current user is required. For
     * example, a user with only CUSTOMERS sees two options: phone, then customer.
     */
    private void showSendInfoOptionsDialog() {
        User currUser = User.getCurrentUser();

        boolean hasCustomers = false;
        boolean hasBusinessRelations = false;

        for (int i = 0; i < currUser.getModules().size(); i++) {
            Module.ModuleType moduleType = Module.getModule(currUser.getModules().get(i).getId());
            if (moduleType == Module.ModuleType.CUSTOMERS) {
                hasCustomers = true;
            } else if (moduleType == Module.ModuleType.BUSINESS_CONTACTS) {
                hasBusinessRelations = true;
            }
        }

        ArrayList<String> appearOptions = new ArrayList<>();
        appearOptions.add(getString(R.string.to_phone_number));

        if (hasCustomers) {
            appearOptions.add(getString(R.string.to_customer));
        }

        if (hasBusinessRelations) {
            appearOptions.add(getString(R.string.to_business_contact));
        }

        // The list dialog takes a String array, so the ArrayList is copied into one in the same
        // order.
        String[] options = new String[appearOptions.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = appearOptions.get(i);
        }

        DialogManager.getOnePickListDialogInstance(context, getString(R.string.send_info), getString(R.string.cancel), options, false, new DialogManager.OnOnePickMadeListener() {
            @Override
            public void onSuccess(String choice) {
                // The choice is matched by its label text against the string resources, and
                // anything that matches neither label is treated as the phone option.
                if (choice.equals(getString(R.string.to_customer))) {
                    // Each picker screen gets a listener that resumes the flow here once a record
                    // is picked.
                    changeFragment(CustomersFragment.getInstance(false, getString(R.string.choose_customer_send_info),
                            CustomersFragment.FragmentType.PICK_CUSTOMER, customerPickEndListener), true);
                } else if (choice.equals(getString(R.string.to_business_contact))) {
                    changeFragment(BusinessContactsFragment.getInstance(false, getString(R.string.choose_business_contact_send_info),
                            BusinessContactsFragment.FragmentType.PICK_BUSINESS_CONTACT, businessContactPickEndListener), true);
                } else {
                    //"to phone number"
                    showSendToPhoneNumberDialog();
                }
            }

            @Override
            public void onDismiss() {

            }
        }).show(getFragmentManager(), null);
    }

    /**
     * Shows a dialog with a phone field, a contacts button, send and cancel. A non-empty number
     * closes the dialog and continues to the gallery choice with id 0 and that phone.
     */
    private void showSendToPhoneNumberDialog() {
        // The layout is inflated with no parent, because AlertDialog.Builder.setView supplies the
        // dialog's own container.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_info_to_phone, null);
        final Dialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();

        phoneEdit = (EditText) dialogView.findViewById(R.id.dialog_send_info_to_phone_edit);
        if (phoneEdit != null) {
            phoneEdit.setTextColor(Color.BLACK);
        }
        dialogView.findViewById(R.id.dialog_send_info_to_phone_contacts_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the phone content type on the contacts picker makes the returned Uri
                // point at a phone row, whose NUMBER column onActivityResult reads.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                contactPickerIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // This request code is the one onActivityResult handles as a picked contact.
                startActivityForResult(contactPickerIntent, Consts.SEND_INFO_NUMBER_INPUT);
            }
        });
        dialogView.findViewById(R.id.dialog_send_info_to_phone_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so a field holding only spaces counts as empty.
                String phone = phoneEdit.getText().toString().trim();

                // An empty number shows an inline error and leaves the dialog open.
                if (phone.isEmpty()) {
                    phoneEdit.setError(getString(R.string.cant_leave_that_empty));
                    return ;
                }

                // phoneEdit is cleared before dismissing so the delayed focus runnable and any
                // later onActivityResult skip the closed dialog's field.
                phoneEdit = null;
                dialog.dismiss();
                showChooseGalleryOrBusinessCardDialog(SendInfoTo.PHONE_NUMBER, 0, phone);
            }
        });
        dialogView.findViewById(R.id.dialog_send_info_to_phone_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit = null;
                dialog.dismiss();
            }
        });

        dialog.show();

        // Focus and keyboard are requested 200 ms after show, and only if the dialog has not been
        // closed in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (phoneEdit != null) {
                    GlobalMethods.createEditTextFocus(context, phoneEdit, true);
                }
            }
        }, 200);
    }

    /**
     * Shared listener for share requests. On success it reads the link from the "response" field
     * and, on the UI thread, opens a plain-text share chooser carrying that link. Failures and
     * errors are only logged.
     */
    OnHttpRequestListener<String> shareBusinessCardOrGalleryListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {

        }

        @Override
        public void onSuccess(Handler uiHandler, String data) throws Exception {
            Log.d("TAG", "shareBusinessCardOrGallery onSuccess: " + data);
            JSONObject jsonObject = new JSONObject(data);
            // optString falls back to an empty string, and an empty link means no share sheet is
            // shown.
            final String link = jsonObject.optString("response", "");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!link.isEmpty()) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        startActivity(Intent.createChooser(sendIntent, "Share"));
                    }
                }
            });
        }

        @Override
        public void onFailure(int responseCode, String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onFailure: " + data + " responseCode: " + responseCode);
        }

        @Override
        public void onError(String error) {
            Log.d("TAG", "shareBusinessCardOrGallery onError: " + error);
        }

        @Override
        public void onPostRequest() {

        }
    };

    /**
     * Every SendInfoTo value goes through the same branch: a token-authenticated GET to
     * profile/share with the displayCard flag and the comma-separated gallery ids.
     */
    private void shareBusinessCardOrGallery(SendInfoTo sendInfoTo, final int id, @Nullable String phone, boolean displayCard, String galleries) {
        switch (sendInfoTo) {
            case PHONE_NUMBER:
            default:
                new HttpRequest.Builder(context, attachedToContext, "profile/share", true, HttpMethod.GET)
                        .addToken().addParams("phone", 0).addParams("displayCard", displayCard).addParams("galleries", galleries)
                        .start(shareBusinessCardOrGalleryListener);
                break;
        }
    }

    /**
     * Given to CustomersFragment in PICK_CUSTOMER mode; it continues the send flow with the picked
     * customer's id.
     */
    private CustomersFragment.OnCustomerPickEndListener customerPickEndListener = new CustomersFragment.OnCustomerPickEndListener() {
        @Override
        public void onSuccess(Customer customer, boolean createdNew) {
            // A newly created customer comes back with the picking list still open, so that list
            // is closed first and the gallery dialog opens over the dashboard.
            if (createdNew) {
                closeFragment();
            }
            showChooseGalleryOrBusinessCardDialog(SendInfoTo.CUSTOMER, customer.getId(), null);
        }
    };

    /**
     * Given to BusinessContactsFragment in PICK_BUSINESS_CONTACT mode; it continues the send flow
     * with the picked contact's id.
     */
    private BusinessContactsFragment.OnBusinessContactPickEndListener businessContactPickEndListener = new BusinessContactsFragment.OnBusinessContactPickEndListener() {
        @Override
        public void onSuccess(BusinessContact businessContact) {
            showChooseGalleryOrBusinessCardDialog(SendInfoTo.BUSINESS_CONTACT, businessContact.getId(), null);
        }
    };

    /**
     * Fetches the user's galleries, puts a business-card entry in front of them, and shows the
     * multi-pick dialog on the UI thread. If the request fails or errors, the failure is logged
     * and no dialog appears.
     */
    private void showChooseGalleryOrBusinessCardDialog(final SendInfoTo sendInfoTo, final int id, @Nullable final String phone) {
        new HttpRequest.Builder(context, attachedToContext, "galleries", true, HttpMethod.GET)
                .addToken().start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {
                    }

                    @Override
                    public void onSuccess(Handler uiHandler, String data) throws Exception {
                        Log.d("TAG", "showGalleriesDialog onSuccess: " + data);
                        final ArrayList<Gallery> galleries = Gallery.convertJSONToArray(new JSONArray(data));
                        //add the business card category as well
                        galleries.add(0, new Gallery(0, getString(R.string.business_card), false, new ArrayList<>()));

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showGalleriesDialogList(sendInfoTo, galleries, id, phone);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, String data) {
                        Log.d("TAG", "showGalleriesDialog onFailure: " + data + " responseCode: " + responseCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "showGalleriesDialog onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {
                    }
                });
    }

    /**
     * Shows gallery names for multiple selection. On confirm, the chosen names are mapped back to
     * ids, and the share request is sent with a card flag and the id list.
     */
    private void showGalleriesDialogList(final SendInfoTo sendInfoTo, final ArrayList<Gallery> galleries, final int id, @Nullable final String phone) {
        String[] galleryNames = new String[galleries.size()];
        for (int i = 0; i < galleryNames.length; i++) {
            galleryNames[i] = galleries.get(i).getName();
        }

        DialogManager.getMultiplePickListDialogInstance(context, getString(R.string.which_info_to_send), getString(R.string.confirm),
                getString(R.string.cancel), galleryNames, false, new DialogManager.OnMultiplePickMadeListener() {
            @Override
            public void onSuccess(String[] chosenGalleryNames) {
                ArrayList<Integer> galleryIds = new ArrayList<>();
                String name;
                boolean displayCard = false;
                // Each chosen name maps to the first gallery with that exact name, so duplicate
                // names resolve to the earlier gallery's id. For example, choosing the
                // business-card entry and a gallery with id 7 gives displayCard true and
                // galleryIds [7].
                for (int i = 0; i < chosenGalleryNames.length; i++) {
                    name = chosenGalleryNames[i];
                    for (int j = 0; j < galleries.size(); j++) {
                        if (galleries.get(j).getName().equals(name)) {
                            int chosenId = galleries.get(j).getId();
                            // id 0 stands for the business card entry
                            if (chosenId == 0) {
                                displayCard = true;
                            } else {
                                galleryIds.add(chosenId);
                            }
                            Log.d("TAG", "chosenId: " + chosenId);
                            break;
                        }
                    }
                }

                // Joins the ids with commas and no trailing comma. For example, ids 7 and 12 give
                // "7,12", and choosing only the card gives an empty string.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < galleryIds.size(); i++) {
                    sb.append(galleryIds.get(i));
                    if (i < galleryIds.size() - 1) {
                        sb.append(",");
                    }
                }

                Log.d("TAG", "galleriesString: " + sb.toString() + " displayCard: " + displayCard);
                shareBusinessCardOrGallery(sendInfoTo, id, phone, displayCard, sb.toString());
            }

            @Override
            public void onDismiss() {

            }
        }).show(getFragmentManager(), null);
    }

    /**
     * Listener for the home-location weather request. It shows a spinner while loading, fills in
     * the icon and temperature on success, and on a failure or error hides the weather panel and
     * shows one of two error panels.
     */
    private OnHttpRequestListener<String> userHomeLocationWeatherListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {
            view.findViewById(R.id.fragment_dashboard_weather_progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(Handler uiHandler, String data) throws JSONException {
            Log.d("TAG", "initWeather data: " + data);
            JSONObject obj = new JSONObject(data);
            // getJSONObject, getString and getDouble throw JSONException when "currently", "icon"
            // or "temperature" is missing, so the UI update is never posted.
            JSONObject objCurrently = obj.getJSONObject("currently");
            String icon = objCurrently.getString("icon");
            final double temperature = objCurrently.getDouble("temperature");
            final String address = User.getCurrentUser().getAddress();
            final String resIcon = icon;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.fragment_dashboard_weather_background_ok).setBackgroundResource(GlobalMethods.getWeatherBackgroundIconRes("clear-day"));
                    ((ImageView) view.findViewById(R.id.fragment_dashboard_weather_image)).setImageResource(GlobalMethods.getWeatherIconRes(resIcon));
                    ((TextView) view.findViewById(R.id.fragment_dashboard_weather_text)).setText("°" + (int) temperature + ", " + address);
                }
            });
        }

        @Override
        public void onFailure(int responseCode, String data) {
            // A failure response shows the fetch-error panel. onError instead shows the
            // address-error panel, whose click opens home-location editing.
            view.findViewById(R.id.fragment_dashboard_weather_layout).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_weather_missing_home_location).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_fetch_weather_error).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_dashboard_weather_address_error).setVisibility(View.GONE);
        }

        @Override
        public void onError(String error) {
            view.findViewById(R.id.fragment_dashboard_weather_layout).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_weather_missing_home_location).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_fetch_weather_error).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_weather_address_error).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostRequest() {
            view.findViewById(R.id.fragment_dashboard_weather_progress_bar).setVisibility(View.GONE);
        }
    };

    /**
     * Shows the missing-home-location panel and stops when there is no user or the address is
     * null, empty, or the literal text "null". Otherwise it shows the weather panel and starts the
     * lookup for that address.
     */
    private void initWeatherView() {
        if (User.getUser() == null || User.getCurrentUser().getAddress() == null || User.getCurrentUser().getAddress().equals("null") || User.getCurrentUser().getAddress().isEmpty()) {
            view.findViewById(R.id.fragment_dashboard_weather_layout).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_weather_missing_home_location).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_dashboard_fetch_weather_error).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_dashboard_weather_address_error).setVisibility(View.GONE);
            return ;
        }
        // Exactly one of the four weather panels is left visible, the same set that the listener's
        // failure paths toggle.
        view.findViewById(R.id.fragment_dashboard_weather_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.fragment_dashboard_weather_missing_home_location).setVisibility(View.GONE);
        view.findViewById(R.id.fragment_dashboard_fetch_weather_error).setVisibility(View.GONE);
        view.findViewById(R.id.fragment_dashboard_weather_address_error).setVisibility(View.GONE);
        GlobalMethods.getWeather(context, attachedToContext, User.getCurrentUser().getAddress(), userHomeLocationWeatherListener);
    }

    @Override
    public void loadData() {
        // Only modules flagged for the dashboard become tiles. WEATHER is skipped in the loop and
        // inserted at index 0 afterwards, so it takes the full-width first row.
        modules = new ArrayList<>();
        User user = User.getCurrentUser();
        if (user != null) {
            ArrayList<ModuleMini> modulesMini = user.getModules();
            for (int i = 0; i < modulesMini.size(); i++) {
                if (modulesMini.get(i).isDashboard()) {
                    Module.ModuleType moduleType = Module.getModule(modulesMini.get(i).getId());
                    if (moduleType == Module.ModuleType.WEATHER) {
                        hasWeather = true;
                        continue;
                    }
                    modules.add(getModule(moduleType));
                }
            }
        }

        if (hasWeather) {
            modules.add(0, getModule(Module.ModuleType.WEATHER));
        }

        // Two columns, with position 0 spanning both when weather is present. For example, weather
        // plus three tiles lays out as weather alone, then two tiles, then one tile.
        GridLayoutManager glm = new GridLayoutManager(context, 2);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (hasWeather) {
                    if (position == 0) {
                        return 2;
                    }
                }
                return 1;
            }
        });
        // actionBarHeight stays 0 if the theme does not resolve actionBarSize. It is added to the
        // activity's banner height and passed to ModulesAdapter as a whole pixel value.
        float actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimension(tv.data, context.getResources().getDisplayMetrics());
        }
        modulesRecycler.setLayoutManager(glm);
        modulesAdapter = new ModulesAdapter(context, modules, (int)(actionBarHeight + ((MainActivity) context).getBannerHeight()), this);
        modulesRecycler.setAdapter(modulesAdapter);

        //show total users dialog , if necessary
        int totalUsers = Profile.getCurrentProfile().getTotalUsers();
        // -1 marks first run. In that case the current count is stored with no dialog. Later runs
        // show the dialog only when the count is positive and has grown by at least
        // TOTAL_USERS_INCREMENT since the stored value, and then store the new count. For example,
        // stored 120: 127 does nothing, 131 shows the dialog and stores 131, and the next dialog
        // waits for 141.
        int prevTotalUsers = context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).getInt(TOTAL_USERS, -1);
        if (prevTotalUsers == -1) {
            context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).edit().putInt(TOTAL_USERS, totalUsers).apply();
        } else {
            if (totalUsers > 0 && totalUsers >= prevTotalUsers + TOTAL_USERS_INCREMENT) {
                showTotalUsersDialog(totalUsers);
                //update shared pref key
                context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).edit().putInt(TOTAL_USERS, totalUsers).apply();
            }
        }

        //show license almost over, if necessary
        Profile profile = Profile.getCurrentProfile();
        // Shown on every loadData while the profile reports the license is almost over.
        if (profile != null && profile.isLicenseAlmostEnd()) {
            DialogManager.getAlertDialogInstance(context, getString(R.string.license_almost_over),
                    getString(R.string.call_management_to_buy_new_license), getString(R.string.ok), false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
        }

        //show daily tip, if necessary
        DailyTip dailyTip = profile.getDailyTip();
        // The daily tip shows only when a tip exists, the "show_daily_tips" preference is not
        // turned off (it defaults to true), and both title and content are non-empty.
        if (dailyTip != null && context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).getBoolean(
                "show_daily_tips", true) && !dailyTip.getContent().isEmpty() && !dailyTip.getTitle().isEmpty()) {
            DialogManager.getAlertDialogInstance(context, dailyTip.getTitle(), dailyTip.getContent(), getString(R.string.close),
                    false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
        }

        //check if using more than 75 percent
        int storageUsePercentage = GlobalMethods.calculateStorageUsePercentage();
        // At or above 75 percent, the "storage_use_75_percent" action is broadcast; the warning
        // itself is left to whatever receives it.
        if (storageUsePercentage >= 75) {
            context.sendBroadcast(new Intent("storage_use_75_percent"));
        }

        //check if to move to feedback page
        if (context.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE).getBoolean(
                "move_to_feedback", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.well_be_happy_hear_your_feedback),
                            getString(R.string.click_open_to_write_feedback), getString(R.string.open), getString(R.string.close),
                            false, new DialogManager.OnConfirmOrCancelListener() {
                                @Override
                                public void onConfirm() {
                                    ((MainActivity) context).changeActivity(FeedbackActivity.class, true, null);
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show(getFragmentManager(), null);
                }
            }, 500);
        }
    }

    /**
     * Alert built from the user count between the two text resources, with a close button only.
     */
    private void showTotalUsersDialog(int totalUsers) {
        DialogManager.getAlertDialogInstance(context, getString(R.string.did_you_know),
                getString(R.string.the_app_getting_speed_already) + " " + totalUsers + " " + getString(R.string.users),
                getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Redraws the tiles from the existing modules list without rebuilding that list, so it
     * reflects changes inside the current Module objects.
     */
    private BroadcastReceiver updateProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            modulesAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "dashboard onResume()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so the receiver spans the
        // fragment's whole life, including times its view is rebuilt.
        context.registerReceiver(updateProfileReceiver, new IntentFilter(PROFILE_UPDATE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(updateProfileReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful pick with the phone-dialog request code is handled; super is still
        // called for every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // contact picked from the phone dialog
                case Consts.SEND_INFO_NUMBER_INPUT:
                    Log.d("TAG", "data: " + intent.toString());
                    Uri uri = intent.getData();
                    // managedQuery and startManagingCursor hand the cursor's lifecycle to the
                    // activity, which is why it is not closed here.
                    Cursor cursor = ((MainActivity)context).managedQuery(uri, null, null, null, null);
                    ((MainActivity)context).startManagingCursor(cursor);
                    if (cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the row has no NUMBER column, and the
                        // field is then left unchanged.
                        int phoneNumberCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (phoneNumberCol != -1) {
                            String phoneNumber = cursor.getString(phoneNumberCol);
                            // The number is reduced to its digits before being written into the
                            // field, and only while the phone dialog is still open.
                            if (phoneEdit != null) {
                                phoneEdit.setText(GlobalMethods.getDigitsFromString(phoneNumber));
                            }
                        }
                    }
                    break;
            }
        }

        Log.d("TAG", "onActivityResult NewCustomerFragment");
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
