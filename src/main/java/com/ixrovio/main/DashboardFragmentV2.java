/*
 * Drives a dashboard screen that shows today's date, the current weather for the user's address,
 * the latest messages with an unread count, and up to three upcoming calendar events. It also
 * offers bottom tabs that open other screens or start sending info. loadData builds the shared
 * lists and adapters, then starts three independent loads, and each load hands its result to a
 * Handler, which refills the list and notifies the adapter. Sharing runs as a chain: a gallery
 * list is fetched with a business-card entry put first, the user picks entries, and their ids go
 * to the profile/share endpoint. One branch of that chain opens the system share chooser with the
 * returned link; the other sends to a picked customer, business contact or phone number. The
 * phoneEdit field ties the phone dialog to onActivityResult, so a picked contact's number can fill
 * the open dialog.
 */
package com.ixrovio.main;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.date_check.DateCheckActivity;
import com.ixrovio.main.distance_measure.fragments.DistanceMeasureFragment;
import com.ixrovio.main.drawer.fragments.DrawerFragment;
import com.ixrovio.main.events.EventsAdapter;
import com.ixrovio.main.events.EventsFragment;
import com.ixrovio.main.profile.adapters.MessagesAdapter;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.main.suppliers.fragments.SuppliersFragment;
import com.ixrovio.main.weather.WeatherFragment;
import com.ixrovio.util.Consts;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.base.MainFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.BusinessContact;
import com.ixrovio.util.models.Customer;
import com.ixrovio.util.models.Event;
import com.ixrovio.util.models.Gallery;
import com.ixrovio.util.models.Message;
import com.ixrovio.util.models.Module;
import com.ixrovio.util.models.User;
import com.ixrovio.util.permissions.PermissionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hooks overridden here come from MainFragment; loadData and the listeners depend on findViews
 * having bound every view field first.
 */
public class DashboardFragmentV2 extends MainFragment {

    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private RecyclerView messagesRecycler;
    private LinearLayout unreadMessagesContainer;
    private TextView unreadMessagesText;
    private Button viewUnreadBtn;
    private Button viewMessagesBtn;
    private Button eventsBtn;
    private RecyclerView eventsRecycler;
    private TextView noEventsContainer;
    private TextView dateText;
    private TextView weatherText;
    private ImageView weatherIcon;
    private RelativeLayout weatherContainer;
    private View dateCheckTabView;

    /**
     * Re-entry guards: each is set before its handler's work and cleared after it, so a callback
     * fired again while that work runs synchronously is ignored.
     */
    private boolean dateCheckTabBeenTapped;
    private boolean bottomTabsBeenTapped;
    /**
     * The ACTION_DOWN event of the current press on the date-check tab, kept so the matching
     * ACTION_UP can measure how long the press lasted.
     */
    private MotionEvent lastMotionEvent;

    private MessagesAdapter messagesAdapter;
    private EventsAdapter eventsAdapter;

    /**
     * These are the same list instances given to the adapters in loadData; they are only cleared
     * and refilled, never replaced, so the adapters always read the current data.
     */
    private ArrayList<Message> messages;
    /**
     * Latest unread count from the dashboard response; setMessagesData reads it for both the
     * banner and the drawer broadcast.
     */
    private int unreadMessagesCount;
    private ArrayList<Event> events;

    /**
     * Created in loadData on the thread that runs it; the calendar worker thread posts its results
     * through it.
     */
    private Handler handler;
    /**
     * Shared static formatters: day/month/four-digit year validates picked dates, and
     * day/month/two-digit year formats the date label.
     */
    private static SimpleDateFormat eventSdfDate = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat eventShortSdfDate = new SimpleDateFormat("dd/MM/yy");
    /**
     * Field of the phone dialog while it is open, or null once that dialog is sent or cancelled;
     * onActivityResult relies on null to ignore a contact pick that returns after the dialog
     * closed.
     */
    private EditText phoneEdit;

    /**
     * Called when the customer picker finishes; the customer's id is passed into the
     * gallery-picking share flow as a CUSTOMER recipient.
     */
    private CustomersFragment.OnCustomerPickEndListener customerPickEndListener = new CustomersFragment.OnCustomerPickEndListener() {
        @Override
        public void onSuccess(Customer customer, boolean createdNew) {
            if (createdNew) {
                closeFragment();
            }

            // A newly created customer comes back with the customer list still open, so that list
            // is closed first and the share dialog appears over this screen.
            showShareDialog(SendInfoTo.CUSTOMER, customer.getId(), null);
        }
    };

    /**
     * Called when the business contact picker finishes; the contact's id enters the same share
     * flow as a customer's, but is sent under a different request parameter.
     */
    private BusinessContactsFragment.OnBusinessContactPickEndListener businessContactPickEndListener = new BusinessContactsFragment.OnBusinessContactPickEndListener() {
        @Override
        public void onSuccess(BusinessContact businessContact) {
            showShareDialog(SendInfoTo.BUSINESS_CONTACT, businessContact.getId(), null);
        }
    };

    /**
     * Creates the dashboard with its main flag and title already set, before it is attached to
     * anything.
     */
    public static BaseFragment getInstance(boolean isMain, String title) {
        DashboardFragmentV2 dashboardFragmentV2 = new DashboardFragmentV2();
        dashboardFragmentV2.setMain(isMain);
        dashboardFragmentV2.setTitle(title);
        return dashboardFragmentV2;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        // Inflated unattached; the container only supplies layout params, and the base class
        // receives the returned view.
        return inflater.inflate(R.layout.fragment_dashboard_v2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onOtherTime() {
        // Back on the dashboard, e.g. after a message was read: the unread count is fetched again.
        initDashboard();
    }

    @Override
    public void findViews(View rootView) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.fragment_dashboard_v2_tab_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_dashboard_v2_progress_bar);
        messagesRecycler = (RecyclerView) rootView.findViewById(R.id.fragment_dashboard_v2_messages_recycler);
        unreadMessagesContainer = (LinearLayout) rootView.findViewById(R.id.fragment_dashboard_v2_unread_messages_container);
        unreadMessagesText = (TextView) rootView.findViewById(R.id.fragment_dashboard_v2_unread_messages_text);
        viewUnreadBtn = (Button) rootView.findViewById(R.id.fragment_dashboard_v2_unread_messages_view_btn);
        viewMessagesBtn = (Button) rootView.findViewById(R.id.fragment_dashboard_v2_all_messages_btn);
        eventsBtn = (Button) rootView.findViewById(R.id.fragment_dashboard_v2_events_btn);
        eventsRecycler = (RecyclerView) rootView.findViewById(R.id.fragment_dashboard_v2_events_recycler);
        noEventsContainer = (TextView) rootView.findViewById(R.id.fragment_dashboard_v2_no_events_container);
        dateText = (TextView) rootView.findViewById(R.id.fragment_dashboard_v2_date_text);
        weatherText = (TextView) rootView.findViewById(R.id.fragment_dashboard_v2_weather_text);
        weatherIcon = (ImageView) rootView.findViewById(R.id.fragment_dashboard_v2_weather_icon);
        weatherContainer = (RelativeLayout) rootView.findViewById(R.id.fragment_dashboard_v2_weather_container);

        // Tab positions map to actions: 0 opens suppliers, 1 opens distance measuring, 3 does
        // nothing, and any other position starts sending info. Sending needs a current user whose
        // settings are finished; otherwise the finish-settings dialog is offered, and with no user
        // nothing happens.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!bottomTabsBeenTapped) {
                    bottomTabsBeenTapped = true;
                    switch (tab.getPosition()) {
                        case 0:
                            changeFragment(SuppliersFragment.getInstance(getString(R.string.suppliers)), true);
                            break;

                        case 1:
                            changeFragment(DistanceMeasureFragment.getInstance(getString(R.string.distance_measure)), true);
                            break;

                        case 3:
                            break;

                        default:
                            User currentUser = User.getCurrentUser();
                            if (currentUser != null) {
                                if (currentUser.isFinishedSettings()) {
                                    showSendOptions();
                                } else {
                                    showFinishSettingsDialog();
                                }
                            }
                            break;
                    }
                    // Cleared after the switch so the next tap is handled again; while the switch
                    // runs, any selection callback fired from inside it is skipped.
                    bottomTabsBeenTapped = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab repeats its action, so tapping the tab that is already
                // selected still opens its screen or dialog.
                onTabSelected(tab);
            }
        });

        // Reaches into TabLayout's own view hierarchy: its first child is taken as the strip
        // holding one view per tab, and index 2 is the third tab's view.
        dateCheckTabView = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(2);
        // Returning true consumes every touch, so presses on this tab never reach TabLayout's own
        // tap handling and are handled only here.
        dateCheckTabView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!dateCheckTabBeenTapped) {
                    dateCheckTabBeenTapped = true;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastMotionEvent = motionEvent;
                            break;

                        case MotionEvent.ACTION_UP:
                            if (lastMotionEvent != null) {
                                // A tap counts only if it is released within 1000 ms of the press.
                                // Down at 5000 ms and up at 5400 ms gives 400 and opens the date
                                // picker; a 1500 ms hold opens nothing.
                                if ((motionEvent.getEventTime() - lastMotionEvent.getDownTime()) < 1000) {
                                    showChooseDateDialog();
                                }
                            }
                            break;
                    }
                    dateCheckTabBeenTapped = false;
                }
                return true;
            }
        });

        // One listener is shared by both buttons, so viewing unread messages opens the same full
        // messages screen as viewing all messages.
        View.OnClickListener messagesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(MessagesFragment.getInstance(getString(R.string.messages)), true);
            }
        };
        viewMessagesBtn.setOnClickListener(messagesClickListener);
        viewUnreadBtn.setOnClickListener(messagesClickListener);

        eventsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(EventsFragment.getInstance(getString(R.string.calendar_activities)), true);
            }
        });

        weatherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(WeatherFragment.getInstance(context), true);
            }
        });
    }

    @Override
    public void loadData() {
        // The label shows today's date in dd/MM/yy form.
        dateText.setText(eventShortSdfDate.format(Calendar.getInstance().getTime()));
        // The handler, lists and adapters must exist before the loads below start, because every
        // load's result callback writes to these lists and notifies these adapters.
        handler = new Handler();
        messages = new ArrayList();
        events = new ArrayList();
        messagesAdapter = new MessagesAdapter(context, messages, this);
        eventsAdapter = new EventsAdapter(context, events, this);
        messagesRecycler.setLayoutManager(new LinearLayoutManager(context));
        eventsRecycler.setLayoutManager(new LinearLayoutManager(context));
        messagesRecycler.setAdapter(messagesAdapter);
        eventsRecycler.setAdapter(eventsAdapter);
        // Weather, messages and events load independently. Each one shows the shared progress bar,
        // so whichever finishes first hides it even while the others still run.
        initWeather();
        initDashboard();
        getEvents();
    }

    private void showSendOptions() {
        // The pick is recognised by comparing the chosen label with options[0], so the two labels
        // must differ.
        final String[] options = {getString(R.string.share), getString(R.string.send_by_system)};
        DialogManager.getOnePickListDialogInstance(context, getString(R.string.send_info),
                getString(R.string.cancel), options, false, new DialogManager.OnOnePickMadeListener() {

                    @Override
                    public void onSuccess(String item) {
                        // Share fetches galleries and ends in the system share chooser with a
                        // link; the other choice leads to choosing a recipient that the server
                        // sends to.
                        if (item.equals(options[0])) {
                            showShareDialog();
                        } else {
                            showChooseContactsToSendDialog();
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Builds recipient choices from the current user's modules: a phone number is always offered,
     * while customers and business contacts are offered only when the user has those modules.
     */
    private void showChooseContactsToSendDialog() {
        // Assumes a current user exists; the tab handler reaches this dialog only after checking
        // for one.
        User currentUser = User.getCurrentUser();
        boolean withCustomers = false;
        boolean withBusinessContacts = false;
        Module.ModuleType moduleType;
        // Each module id is mapped to its type; repeated modules only set the same flag again.
        for (int i = 0; i < currentUser.getModules().size(); i++) {
            moduleType = Module.getModule(currentUser.getModules().get(i).getId());

            if (moduleType == Module.ModuleType.CUSTOMERS) {
                withCustomers = true;
            } else if (moduleType == Module.ModuleType.BUSINESS_CONTACTS){
                withBusinessContacts = true;
            }
        }

        ArrayList<String> currentOptions = new ArrayList<>();
        currentOptions.add(getString(R.string.to_phone_number));

        if (withCustomers) {
            currentOptions.add(getString(R.string.to_customer));
        }
        if (withBusinessContacts) {
            currentOptions.add(getString(R.string.to_business_contact));
        }
        String[] options = new String[currentOptions.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = currentOptions.get(i);
        }

        DialogManager.getOnePickListDialogInstance(context, getString(R.string.send_info),
                getString(R.string.cancel), options, false, new DialogManager.OnOnePickMadeListener() {

                    @Override
                    public void onSuccess(String item) {
                        // Picks are matched against the localized labels. Anything that is neither
                        // the customer label nor the business contact label, which leaves the
                        // phone option, opens the phone dialog.
                        if (item.equals(getString(R.string.to_customer))) {
                            // The picker opens over this screen and reports back through
                            // customerPickEndListener, which continues the share flow.
                            changeFragment(CustomersFragment.getInstance(false, getString(R.string.choose_customer_send_info),
                                    CustomersFragment.FragmentType.PICK_CUSTOMER, customerPickEndListener), true);
                        } else if (item.equals(getString(R.string.to_business_contact))) {
                            changeFragment(BusinessContactsFragment.getInstance(false, getString(R.string.choose_business_contact_send_info),
                                    BusinessContactsFragment.FragmentType.PICK_BUSINESS_CONTACT, businessContactPickEndListener), true);
                        } else {
                            showSendToPhoneNumberDialog();
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    private void showSendToPhoneNumberDialog() {
        // Inflated without a parent, since the AlertDialog supplies its own container.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_send_info_to_phone, null);
        final Dialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        // Stored in the field so a contact chosen in the system picker can be written back into
        // this dialog's input.
        phoneEdit = (EditText) dialogView.findViewById(R.id.dialog_send_info_to_phone_edit);

        if (phoneEdit != null) {
            phoneEdit.setTextColor(Color.BLACK);
        }

        dialogView.findViewById(R.id.dialog_send_info_to_phone_contacts_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                // Limits the picker to phone entries, so the returned uri points at a row that can
                // carry a NUMBER column.
                contactPickerIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // This request code marks the contact pick result.
                startActivityForResult(contactPickerIntent, Consts.SEND_INFO_NUMBER_INPUT);
            }
        });
        dialogView.findViewById(R.id.dialog_send_info_to_phone_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input made only of whitespace is treated as empty and gets the error instead.
                String phoneNumber = phoneEdit.getText().toString().trim();

                if (phoneNumber.isEmpty()) {
                    phoneEdit.setError(getString(R.string.cant_leave_that_empty));
                } else {
                    // The field is cleared before dismissing, so a contact pick that returns later
                    // is ignored.
                    phoneEdit = null;
                    dialog.dismiss();
                    // Phone sends carry no contact id, so 0 is passed; shareBusinessCardOrGallery
                    // then sends the number instead.
                    showShareDialog(SendInfoTo.PHONE_NUMBER, 0, phoneNumber);
                }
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
        // Focus and the keyboard are requested 200 ms after show, and only if the dialog was not
        // closed in that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (phoneEdit != null) {
                    GlobalMethods.createEditTextFocus(context, phoneEdit, true);
                }
            }
        }, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The contact picked from the phone dialog: its number's digits fill the dialog's field,
        // unless the dialog was closed meanwhile.
        if (requestCode == Consts.SEND_INFO_NUMBER_INPUT && resultCode == Activity.RESULT_OK && phoneEdit != null) {
            // Reads the first row of the picked phone uri. If the cursor has no row or no NUMBER
            // column, the field is left unchanged.
            Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null);
            int phoneNumberCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (cursor.moveToFirst() && phoneNumberCol != -1) {
                phoneEdit.setText(GlobalMethods.getDigitsFromString(cursor.getString(phoneNumberCol)));
            }
            cursor.close();
        }
        // Passed on to the base class in every case, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Selects which request parameter identifies the recipient in shareBusinessCardOrGallery.
     */
    private enum SendInfoTo {

        CUSTOMER,
        BUSINESS_CONTACT,
        PHONE_NUMBER
    }

    /**
     * Loads the user's galleries, then opens the pick list through the callback's handler,
     * carrying the recipient details along unchanged. Failures and errors are only logged, so no
     * dialog appears.
     */
    private void showShareDialog(final SendInfoTo sendInfoTo, final int contactId, @Nullable final String phoneNumber) {
        new HttpRequest.Builder(context, attachedToContext, "galleries",
                true, HttpMethod.GET).addToken().start(new OnHttpRequestListener<String>() {

            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "showGalleriesDialog onSuccess: " + data);
                final ArrayList<Gallery> galleries = Gallery.convertJSONToArray(new JSONArray(data));
                // A pseudo-gallery with id 0 is put first in the list; later, id 0 is read as a
                // request to include the business card rather than a gallery.
                galleries.add(0, new Gallery(0, getString(R.string.business_card),
                        false, new ArrayList<>()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGalleriesDialogList(sendInfoTo, galleries, contactId, phoneNumber);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "showGalleriesDialog onFailure: " + data +
                        " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {

            }

            @Override
            public void onError(String data) {
                Log.d("TAG", "showGalleriesDialog onError: " + data);
            }
        });
    }

    /**
     * Turns the picked names back into gallery ids and sends them, together with the recipient, to
     * the share endpoint.
     */
    private void showGalleriesDialogList(final SendInfoTo sendInfoTo, final ArrayList<Gallery> galleries, final int contactId,
                                         @Nullable final String phoneNumber) {
        String[] galleryNames = new String[galleries.size()];

        for (int i = 0; i < galleryNames.length; i++) {
            galleryNames[i] = galleries.get(i).getName();
        }

        DialogManager.getMultiplePickListDialogInstance(context, getString(R.string.which_info_to_send),
                getString(R.string.confirm), getString(R.string.cancel), galleryNames, false,
                new DialogManager.OnMultiplePickMadeListener() {

                    @Override
                    public void onSuccess(String[] items) {
                        boolean displayCard = false;
                        int chosenId;
                        ArrayList<Integer> chosenGalleriesIds = new ArrayList();
                        for (int i = 0; i < items.length; i++) {

                            for (int j = 0; j < galleries.size(); j++) {

                                // Names are matched by equality and the first match wins, so two
                                // galleries with the same name both resolve to the earlier one's
                                // id.
                                if (galleries.get(j).getName().equals(items[i])) {
                                    chosenId = galleries.get(j).getId();

                                    // Example: with galleries card (0), A (7) and B (12), picking
                                    // card and B gives displayCard true and ids [12].
                                    if (chosenId == 0) {
                                        displayCard = true;
                                    } else {
                                        chosenGalleriesIds.add(chosenId);
                                    }

                                    Log.d("TAG", "chosenId: " + chosenId);
                                    break;
                                }
                            }
                        }

                        StringBuilder builder = new StringBuilder();
                        // Joins the ids with commas and no trailing comma: [7, 12] gives "7,12",
                        // and no ids gives an empty string.
                        for (int i = 0; i < chosenGalleriesIds.size(); i++) {
                            builder.append(chosenGalleriesIds.get(i)).append((i < chosenGalleriesIds.size() - 1) ? "," : "");
                        }
                        String galleriesString = builder.toString();

                        Log.d("TAG", "galleriesString: " + galleriesString + " displayCard: " + displayCard);

                        // If items is empty, the request is still sent, with displayCard false and
                        // an empty galleries value.
                        shareBusinessCardOrGallery(sendInfoTo, contactId, phoneNumber, displayCard, galleriesString);
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Sends the chosen content to one recipient; the server is told who receives it and what is
     * included, and shareFromSystemListener handles the reply.
     */
    private void shareBusinessCardOrGallery(SendInfoTo sendInfoTo, int contactId, @Nullable String phoneNumber, boolean displayCard, final String galleriesString) {
        String paramName;
        // Example: a customer with id 42 yields customerId=42, a business contact yields
        // bizRelationId with its id, and a phone send yields phone with the number.
        switch (sendInfoTo) {
            case CUSTOMER:
                paramName = "customerId";
                break;

            case BUSINESS_CONTACT:
                paramName = "bizRelationId";
                break;

            default:
                paramName = "phone";
                break;
        }

        Object paramValue;
        // Contacts are sent by numeric id, and phone recipients by the typed or picked string.
        if (sendInfoTo == SendInfoTo.PHONE_NUMBER) {
            paramValue = phoneNumber;
        } else {
            paramValue = contactId;
        }

        new HttpRequest.Builder(context, attachedToContext, "profile/share",
                true, HttpMethod.GET).addToken().addParams(paramName, paramValue)
                .addParams("displayCard", displayCard).addParams("galleries", galleriesString)
                .start(shareFromSystemListener);
    }

    /**
     * Reply handler for sends to a recipient: a success alert appears only when the response text
     * contains "SMS will be sent"; any other successful body shows nothing.
     */
    OnHttpRequestListener<String> shareFromSystemListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {

        }

        @Override
        public void onSuccess(Handler handler, final String data) throws Exception {
            Log.d("TAG", "shareFromSystemListener onSuccess: " + data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (data.contains("SMS will be sent")) {
                        DialogManager.getAlertDialogInstance(context, null, getString(R.string.info) + " " +
                                getString(R.string.send_successfully), getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        }).show(getFragmentManager(), null);
                    }
                }
            });
        }

        @Override
        public void onFailure(int responseCode, String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onFailure: " + data +
                    " responseCode: " + responseCode);
        }

        @Override
        public void onPostRequest() {

        }

        @Override
        public void onError(String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onError: " + data);
        }
    };

    /**
     * Reply handler for the share option: it reads a link from the response and hands it to the
     * system share chooser.
     */
    OnHttpRequestListener<String> shareBusinessCardOrGalleryListener = new OnHttpRequestListener<String>() {
        @Override
        public void onPreRequest() {

        }

        @Override
        public void onSuccess(Handler handler, String data) throws Exception {
            Log.d("TAG", "shareBusinessCardOrGallery onSuccess: " + data);
            JSONObject obj = new JSONObject(data);
            // A missing response field yields an empty string, which skips the chooser entirely.
            final String link = obj.optString("response", "");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!link.isEmpty()) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        sendIntent.setType("text/plain");
                        // The chooser asks for the target app each time, and the link travels as
                        // plain text.
                        startActivity(Intent.createChooser(sendIntent, "Share"));
                    }
                }
            });
        }

        @Override
        public void onFailure(int responseCode, String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onFailure: " + data +
                    " responseCode: " + responseCode);
        }

        @Override
        public void onPostRequest() {

        }

        @Override
        public void onError(String data) {
            Log.d("TAG", "shareBusinessCardOrGallery onError: " + data);
        }
    };

    /**
     * Shows the current weather when the user has an address; otherwise the weather icon and text
     * stay hidden.
     */
    private void initWeather() {
        // Http listener for the weather
        OnHttpRequestListener<String> httpRequestListener = new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "initWeather data: " + data);
                JSONObject obj = new JSONObject(data);
                // getString and getDouble throw when the currently object lacks icon or
                // temperature, so onSuccess ends before any view is updated.
                JSONObject obj2 = obj.getJSONObject("currently");
                final String icon = obj2.getString("icon");
                final double temperature = obj2.getDouble("temperature");
                User.getCurrentUser().getAddress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        weatherIcon.setImageResource(GlobalMethods.getWeatherIconRes(icon));
                        // The temperature is truncated toward zero: 21.8 shows as 21°, and -3.7
                        // shows as -3°.
                        weatherText.setText(String.valueOf((int) temperature) + "°");
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                // Failure and error hide the weather views that were made visible just before the
                // request.
                weatherIcon.setVisibility(View.GONE);
                weatherText.setVisibility(View.GONE);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String data) {
                weatherIcon.setVisibility(View.GONE);
                weatherText.setVisibility(View.GONE);
            }
        };

        // check if there is user at all and if there is a address set
        if (User.getUser() != null && User.getCurrentUser().getAddress() != null
                && !User.getCurrentUser().getAddress().equals("null") && !User.getCurrentUser().getAddress().isEmpty()) {
            // Reached only when a user exists and the address is not null, not the literal text
            // null, and not empty. The views are shown before the request so that a failure can
            // hide them again.
            weatherIcon.setVisibility(View.VISIBLE);
            weatherText.setVisibility(View.VISIBLE);
            GlobalMethods.getWeather(context, attachedToContext, User.getCurrentUser().getAddress(), httpRequestListener);
        } else {
            weatherIcon.setVisibility(View.GONE);
            weatherText.setVisibility(View.GONE);
        }
    }

    /**
     * 4 is the request code for the calendar permissions. Events are read when both permissions
     * are granted; otherwise MainActivity calls this again once they are.
     */
    public void getEvents() {
        // 4 is the request code for the calendar permissions
        if (!PermissionManager.needToGetPermission((MainActivity) context, 4,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) {
            // Events are read only when neither calendar permission still has to be requested.
            long calID = getCalendarID();
            // getCalendarID returns either a parsed id or 0, so 0 means no matching calendar and
            // nothing is read.
            if (calID >= 1) { // Grab calendar events
                getEvents(calID);
            } else {
                if (calID == 0) { // Calendar is not available.
                    Log.d("TAG", "calendar is not available");
                }
            }
        }
    }

    /**
     * Picks the calendar whose events are read: among calendars whose display name contains "@",
     * the last row returned wins.
     */
    private long getCalendarID() {
            long CalId;

            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
            Cursor calendarCursor = context.getContentResolver()
                    .query(CalendarContract.Calendars.CONTENT_URI,         // Uri for the calendar provider.
                            new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
                            null,                                             // No selection clause.
                            null,                                             // No selection arguments.
                            null
                    );  // Default sort order.

            // Holds at most one id; it starts empty, so no match leads to 0.
            String[] calIds = new String[0];

            // Each match overwrites the previous one: rows (1, Holidays), (3, x@y) and (5, z@w)
            // yield 5.
            while (calendarCursor.moveToNext()) {
                final String _id = calendarCursor.getString(0);
                final String displayName = calendarCursor.getString(1);

                if (displayName.contains("@")) { // Assume a calendar whose name contains "@" belongs to an e-mail account.

                    calIds = new String[]{
                            _id
                    };
                }
            }

            if (calIds.length > 0) {
                // The id column is read as a string and parsed back to a long.
                CalId = Long.parseLong(calIds[0]);
            } else {
                CalId = 0; // no calendar available
            }
            calendarCursor.close();
            return CalId;
        }

    /**
     * Reads calendar instances off the main thread and hands at most three of them to the events
     * list through the handler.
     */
    private void getEvents(final long calID) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Event> temp = new ArrayList<>();

                ContentResolver cr = context.getContentResolver();

                String[] selectionArgs = {String.valueOf(calID)};

                //time boundaries
                Uri.Builder instanceUri = CalendarContract.Instances.CONTENT_URI.buildUpon();
                // The Instances uri needs the window's start and end appended as path segments,
                // start first; here the window runs from now to 30 days ahead.
                Calendar beginTime = Calendar.getInstance();
                long startMillis = beginTime.getTimeInMillis();
                beginTime.setTimeInMillis(startMillis + 2592000000L); // 30 days from now.
                long endMillis = beginTime.getTimeInMillis();

                //add boundaries to uri builder
                ContentUris.appendId(instanceUri, startMillis);
                ContentUris.appendId(instanceUri, endMillis);

                String[] projection = {CalendarContract.Instances.BEGIN, CalendarContract.Instances.END_MINUTE, CalendarContract.Instances.START_MINUTE, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION};
                // Only instances of the chosen calendar are returned, and a recurring event
                // appears once for each occurrence inside the window.
                String selectionClause = CalendarContract.Instances.CALENDAR_ID + " = ?";
                Cursor cur;

                // Ascending begin time makes the first three rows the three soonest instances.
                cur = cr.query(instanceUri.build(), projection, selectionClause, selectionArgs, CalendarContract.Instances.BEGIN + " ASC");

                // Stops once three events are collected, even if the cursor has more rows.
                while (cur.moveToNext() && temp.size() < 3) {
                    Event event;

                    // BEGIN and END are epoch milliseconds, and they become the event's start and
                    // end dates.
                    Date currentDateTime = new Date(cur.getLong(cur.getColumnIndex(projection[0])));
                    Date currentDateTimeEnd = new Date(cur.getLong(cur.getColumnIndex(projection[3])));
                    long eventID = cur.getLong(cur.getColumnIndex(projection[4]));
                    String title = cur.getString(cur.getColumnIndex(projection[5]));
                    String description = cur.getString(cur.getColumnIndex(projection[6]));
                    String location = cur.getString(cur.getColumnIndex(projection[7]));

                    event = new Event(eventID, title, description, currentDateTime, currentDateTimeEnd, location);
                    temp.add(event);

                }

                cur.close();
                // The adapter's list is changed only inside this posted runnable; the worker fills
                // its own temp list and never touches the shared one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        events.clear();
                        events.addAll(temp);
                        eventsAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);

                        // An empty result shows the no-events text in place of the list.
                        if (events.size() > 0) {
                            eventsRecycler.setVisibility(View.VISIBLE);
                            noEventsContainer.setVisibility(View.GONE);
                        } else {
                            eventsRecycler.setVisibility(View.GONE);
                            noEventsContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the unread count and latest messages from the dashboard endpoint; loadData and
     * onOtherTime both call it.
     */
    private void initDashboard() {
        // HTTP listener for dashboard
        OnHttpRequestListener<String> dashboardListener = new OnHttpRequestListener<String>() {
            @Override
            public void onPreRequest() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "initDashboard onSuccess data: " + data);
                JSONObject obj = new JSONObject(data);
                // Defaults to 0 when the field is missing, which hides the unread banner.
                unreadMessagesCount = obj.optInt("unreadMessagesCount", 0);
                final ArrayList<Message> latestMessages = Message.convertJSONToArray(obj.optJSONArray("latestMessages"));
                // Messages
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list shared with the adapter is refilled on the handler's thread,
                        // where the adapter reads it, right before setMessagesData tells it.
                        messages.clear();
                        messages.addAll(latestMessages);
                        setMessagesData();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "initDashboard onFailure data: " + data + " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String data) {
                Log.d("TAG", "initDashboard onError error: " + data);
            }
        };

        new HttpRequest.Builder(context, attachedToContext, "api/v2/dashboard", false,
                HttpMethod.GET).addToken().start(dashboardListener);
    }

    /**
     * Publishes the unread count and refreshes the messages UI; it is only called from the handler
     * runnable, after the shared list was refilled.
     */
    private void setMessagesData() {
        // The drawer's count follows the server's, e.g. after a message opened from this list.
        context.sendBroadcast(new Intent(DrawerFragment.UPDATE_UNREAD_MESSAGES)
                .putExtra(DrawerFragment.NUMBER_OF_UNREAD_MESSAGES, unreadMessagesCount));
        // A count of zero or below hides the unread banner; a positive count fills the banner text
        // with the number and shows it.
        if (unreadMessagesCount > 0) {
            unreadMessagesText.setText("יש לך " + unreadMessagesCount + " הודעות חדשות");
            unreadMessagesContainer.setVisibility(View.VISIBLE);
        } else {
            unreadMessagesContainer.setVisibility(View.GONE);
        }
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a date picker preset to today; the chosen date is sent to the date-check screen as a
     * dd/MM/yyyy string.
     */
    private void showChooseDateDialog() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months run from 0 to 11, hence the +1.
                        int realMonth = month + 1;
                        // Day and month are zero-padded to two digits: day 5 with month index 2
                        // gives 05/03/ followed by the year.
                        String date = (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "/" + (realMonth > 9 ? realMonth : "0" + realMonth) + "/" + year;
                        Intent dateCheckIntent;
                        try {
                            // The parse result is unused; the call only checks that the built
                            // string fits the format. A ParseException is reported through a toast
                            // broadcast instead of opening the screen.
                            eventSdfDate.parse(date);
                            dateCheckIntent = new Intent(context, DateCheckActivity.class);
                            dateCheckIntent.putExtra("date", date);
                            startActivity(dateCheckIntent);
                        } catch (ParseException e) {
                            Intent intent = new Intent("toast_message");
                            intent.putExtra("message", "אירעה תקלה, אנא נסה שנית");
                            context.sendBroadcast(intent);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Shown when the user's settings are not finished; confirming opens the business card editor,
     * and closing does nothing.
     */
    private void showFinishSettingsDialog() {
        DialogManager.getConfirmCancelDialogInstance(context,
                getString(R.string.business_card_is_not_completed),
                getString(R.string.to_be_able_to_send_data_please_fill_commercial_details),
                getString(R.string.edit_business_card), getString(R.string.close), false,
                new DialogManager.OnConfirmOrCancelListener() {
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
     * Same gallery fetch as the recipient variant, but the picks lead to the link-sharing request
     * instead of a send.
     */
    private void showShareDialog() {
        new HttpRequest.Builder(context, attachedToContext, "galleries",
                true, HttpMethod.GET).addToken().start(new OnHttpRequestListener<String>() {

            @Override
            public void onPreRequest() {

            }

            @Override
            public void onSuccess(Handler handler, String data) throws Exception {
                Log.d("TAG", "showGalleriesDialog onSuccess: " + data);
                final ArrayList<Gallery> galleries = Gallery.convertJSONToArray(new JSONArray(data));
                galleries.add(0, new Gallery(0, getString(R.string.business_card),
                        false, new ArrayList<>()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGalleriesDialogList(galleries);
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, String data) {
                Log.d("TAG", "showGalleriesDialog onFailure: " + data +
                        " responseCode: " + responseCode);
            }

            @Override
            public void onPostRequest() {

            }

            @Override
            public void onError(String data) {
                Log.d("TAG", "showGalleriesDialog onError: " + data);
            }
        });
    }

    /**
     * Same name-to-id matching as the recipient variant: the entry with id 0 sets displayCard, and
     * every other match adds its id.
     */
    private void showGalleriesDialogList(final ArrayList<Gallery> galleries) {
        String[] galleryNames = new String[galleries.size()];

        for (int i = 0; i < galleryNames.length; i++) {
            galleryNames[i] = galleries.get(i).getName();
        }

        DialogManager.getMultiplePickListDialogInstance(context, getString(R.string.which_info_to_send),
                getString(R.string.confirm), getString(R.string.cancel), galleryNames, false,
                new DialogManager.OnMultiplePickMadeListener() {

                    @Override
                    public void onSuccess(String[] items) {
                        boolean displayCard = false;
                        int chosenId;
                        ArrayList<Integer> chosenGalleriesIds = new ArrayList();
                        for (int i = 0; i < items.length; i++) {

                            for (int j = 0; j < galleries.size(); j++) {

                                if (galleries.get(j).getName().equals(items[i])) {
                                    chosenId = galleries.get(j).getId();

                                    if (chosenId == 0) {
                                        displayCard = true;
                                    } else {
                                        chosenGalleriesIds.add(chosenId);
                                    }

                                    Log.d("TAG", "chosenId: " + chosenId);
                                    break;
                                }
                            }
                        }

                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < chosenGalleriesIds.size(); i++) {
                            builder.append(chosenGalleriesIds.get(i)).append((i < chosenGalleriesIds.size() - 1) ? "," : "");
                        }
                        String galleriesString = builder.toString();

                        Log.d("TAG", "galleriesString: " + galleriesString + " displayCard: " + displayCard);

                        shareBusinessCardOrGallery(displayCard, galleriesString);
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
    }

    /**
     * Requests a shareable link with phone set to 0 and no recipient;
     * shareBusinessCardOrGalleryListener then opens the share chooser with the returned link.
     */
    private void shareBusinessCardOrGallery(boolean displayCard, final String galleriesString) {
        new HttpRequest.Builder(context, attachedToContext, "profile/share",
                true, HttpMethod.GET).addToken().addParams("phone", 0)
                .addParams("displayCard", displayCard).addParams("galleries", galleriesString)
                .start(shareBusinessCardOrGalleryListener);
    }
}
