/*
 * Shows a form for creating a calendar event, meeting or vacation, or for editing an existing one,
 * and writes it to the device calendar through the CalendarContract provider. A factory method
 * stores the kind and, optionally, an existing Event or a prefilled date. findViews wires the
 * buttons, and loadData fills the form from those values and asks for calendar permissions when
 * either is missing. The date fields are filled by a chained date picker and time picker, which
 * keep both a display string and a Date for each end. Save validates the fields, then inserts or
 * updates on a background thread and posts the result back through a Handler created in loadData;
 * a receiver registered while the fragment is resumed retries the save after a permission grant.
 */
package com.ixrovio.main.profile.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.ixrovio.R;
import com.ixrovio.util.GlobalMethods;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Event;
import com.ixrovio.util.permissions.PermissionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps the form state in fields shared by the pickers and the two save paths: the Date fields are
 * what gets written to the calendar, while the string fields only feed the display and reparsing.
 */
public class CreateEventFragment extends BaseFragment {

    /**
     * One minute in milliseconds; twice this is the grace allowed when picking a time slightly in
     * the past.
     */
    private static final long MINUTE = 1000 * 60;
    /**
     * Set by the factory and overwritten by setEventData when an edited event's description
     * carries a kind prefix; its value becomes the description prefix on save and picks the
     * location dialog title.
     */
    private EventKind kind;
    /**
     * Location choices built in loadData; index 3 must stay the free-text address option, because
     * setChosenAddress compares against it to decide whether to show the address field.
     */
    private String[] locations;
    private View addressLayout;
    private EditText nameEdit, descriptionEdit, addressEdit;
    private EditText startDateEdit, endDateEdit;
    /**
     * The three formats split one Date into a date part, a time part and the text shown in the
     * start and end fields; they are static, so every instance shares them.
     */
    private static SimpleDateFormat eventSdfDate = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat eventSdfTime = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat eventSdfPresentableDate = new SimpleDateFormat("HH:mm dd/MM/yyyy");
    private RelativeLayout saveBtn;
    private Handler handler;
    private Button chooseFromListBtn;
    /**
     * Start and end as Date objects; they are null until a picker, the prefilled date or an edited
     * event sets them, and save will not proceed while either is null.
     */
    private Date startDateForMilli, endDateForMilli;
    /**
     * chosenOption is the picked location label and starts as the irrelevant option; the date and
     * time strings are kept so that a picked value can be reparsed with sdf.
     */
    private String startDate, startTime, endDate, endTime, chosenOption;
    /**
     * When parsing, the digit count of each field is ignored, so unpadded parts such as an hour of
     * 9 or a minute of 7 are accepted.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private Event event;
    private ProgressBar progressBar;
    /**
     * Date used to prefill both start and end; it is used only when no event is being edited.
     */
    private Date filledDate;
    /**
     * Broadcast action that permissionGrantedReceiver listens for while the fragment is resumed.
     */
    public static final String PERMISSION_GRANTED = "permission_granted";

    /**
     * Creates a fragment for a new item of the given kind, with both dates empty.
     */
    public static BaseFragment getInstance(String title, EventKind eventKind) {
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setTitle(title);
        fragment.setKind(eventKind);


        return fragment;
    }

    /**
     * Creates a fragment that edits an existing calendar event; the kind comes from the
     * description's prefix (EVENT when it has none), and save updates by the event's id instead of
     * inserting.
     */
    public static BaseFragment getInstance(String title, Event event) {
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setTitle(title);
        fragment.setKind(EventKind.EVENT);
        fragment.setEvent(event);


        return fragment;
    }

    /**
     * Creates a fragment for a new item whose start and end both begin at filledDate; equal start
     * and end pass the picker checks, which only reject strictly later or strictly earlier values.
     */
    public static BaseFragment getInstance(String title, EventKind kind, Date filledDate) {
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setTitle(title);
        fragment.setKind(kind);
        fragment.setFilledDate(filledDate);


        return fragment;
    }

    /**
     * Kinds of item; each value is the prefix written before the description, and setEventData
     * matches those prefixes to recover the kind.
     */
    public enum EventKind {
        EVENT("אירוע"), MEETING("פגישה"), VACATION("חופשה");

        private String value;

        EventKind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, so it only runs while the fragment is
        // in front; the two calls must stay paired, because unregistering a receiver that is not
        // registered throws.
        context.unregisterReceiver(permissionGrantedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for the permission-granted action each time the fragment resumes, matching the
        // unregister in onPause.
        IntentFilter intentFilter = new IntentFilter(PERMISSION_GRANTED);
        context.registerReceiver(permissionGrantedReceiver, intentFilter);
    }

    /**
     * Retries saving when another component broadcasts that calendar permission was granted, so
     * the user need not press save again. Like the save button, an edited event is updated.
     */
    private BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (event == null) {
                saveEvent();
            } else {
                updateEvent(event.getId());
            }
        }
    };

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain every id that findViews looks up below.
        return inflater.inflate(R.layout.fragment_create_event, container, false);
    }

    @Override
    public void findViews(View v) {
        nameEdit = v.findViewById(R.id.fragment_create_event_name_edit);
        descriptionEdit = v.findViewById(R.id.fragment_create_event_description_edit);
        addressEdit = v.findViewById(R.id.fragment_create_event_address_edit);
        startDateEdit = v.findViewById(R.id.fragment_create_event_start_date_edit);
        endDateEdit = v.findViewById(R.id.fragment_create_event_end_date_edit);
        chooseFromListBtn = v.findViewById(R.id.fragment_create_event_location_button);
        saveBtn = v.findViewById(R.id.fragment_create_event_save_btn);
        progressBar = v.findViewById(R.id.fragment_create_event_progress_bar);
        addressLayout = v.findViewById(R.id.fragment_create_event_address_layout);

        chooseFromListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so it does not stay open behind the location list.
                GlobalMethods.hideKeyboard(context, v);
                showLocationOptionsDialog();
            }
        });

        // Both date fields open the same picker; the flag tells it which end to set and which
        // order check to apply.
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(true);
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(false);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set event means edit mode, so its provider id is updated instead of a new row
                // being inserted.
                if (event == null) {
                    saveEvent();
                } else {
                    updateEvent(event.getId());
                }
            }
        });
    }

    @Override
    public void loadData() {
        // The Handler binds to the looper of the thread that runs loadData; the save threads post
        // their UI work through it, so it must exist before any save.
        handler = new Handler();
        // Starts with the irrelevant option, so a save made without picking a location stores that
        // label.
        chosenOption = getString(R.string.irrelevant);
        locations = new String[]{getString(R.string.irrelevant),
                getString(R.string.on_phone), getString(R.string.internet), getString(R.string.address)};
        // An edited event takes priority over a prefilled date; with neither, the dates stay null
        // until picked.
        if (event != null) {
            setEventData();
        } else if (filledDate != null) {
            setFilledDateOnEdits();
        }

        // Asks for both calendar permissions if either is missing, using request code 2, which is
        // distinct from the code 1 that saveEvent uses and that onRequestPermissionsResult retries
        // on.
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            DialogManager dialogManager = (DialogManager) DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.system_permissions_required),
                    getString(R.string.write_calendar_permission_alert), getString(R.string.request_permission), getString(R.string.close), false,
                    new DialogManager.OnConfirmOrCancelListener() {
                        @Override
                        public void onConfirm() {
                            PermissionManager.needToGetPermission((Activity) context, 2, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            dialogManager.show(getFragmentManager(), null);
        }
    }

    /**
     * Copies filledDate into both ends, so the form opens with start equal to end, in the same
     * formats that setEventData uses.
     */
    private void setFilledDateOnEdits() {
        startDateForMilli = filledDate;
        startDate = eventSdfDate.format(startDateForMilli);
        startTime = eventSdfTime.format(startDateForMilli);
        startDateEdit.setText(eventSdfPresentableDate.format(startDateForMilli));

        endDateForMilli = filledDate;
        endDate = eventSdfDate.format(endDateForMilli);
        endTime = eventSdfTime.format(endDateForMilli);
        endDateEdit.setText(eventSdfPresentableDate.format(endDateForMilli));
    }

    public void setKind(EventKind kind) {
        this.kind = kind;
    }

    private void setEventData() {
        nameEdit.setText(event.getTitle());
        // An event created here stores its description as "<kind value> - <text>"; the prefix
        // gives the kind back, and is stripped so the edit field shows only the user's text.
        // indexOf finds the first " - ", so text after the prefix that itself contains " - " is
        // kept whole.
        if (event.getDesc().startsWith(EventKind.EVENT.getValue() + " - ")
                || event.getDesc().startsWith(EventKind.MEETING.getValue() + " - ")
                || event.getDesc().startsWith(EventKind.VACATION.getValue() + " - ")) {
            // The loop keeps the last kind whose prefix matches, and that kind replaces the one
            // given to the factory.
            for (EventKind eventKind : EventKind.values())
                if (event.getDesc().startsWith(eventKind.getValue() + " - "))
                    kind = eventKind;
            event.setDesc(event.getDesc()
                    .substring(event.getDesc().indexOf(" - ") + 3));
        }

        // The description field gets the text with the prefix removed; the event object now holds
        // that stripped text until updateEvent writes the prefixed version back.
        descriptionEdit.setText(event.getDesc());
        startDateForMilli = event.getBeginDate();
        startDate = eventSdfDate.format(startDateForMilli);
        startTime = eventSdfTime.format(startDateForMilli);
        startDateEdit.setText(eventSdfPresentableDate.format(startDateForMilli));

        endDateForMilli = event.getEndDate();
        endDate = eventSdfDate.format(endDateForMilli);
        endTime = eventSdfTime.format(endDateForMilli);
        endDateEdit.setText(eventSdfPresentableDate.format(endDateForMilli));

        // A location equal to one of the first three option labels restores that option; any other
        // text is taken as a typed address and copied into the address field.
        String address = event.getLocation();
        if (address.equals(getString(R.string.irrelevant))) {
            setChosenAddress(getString(R.string.irrelevant), true);
        } else if (address.equals(getString(R.string.on_phone))) {
            setChosenAddress(getString(R.string.on_phone), true);
        } else if (address.equals(getString(R.string.internet))) {
            setChosenAddress(getString(R.string.internet), true);
        } else {
            setChosenAddress(getString(R.string.address), true);
        }
    }

    /**
     * Shows the location options under a title that matches the kind; a pick goes to
     * setChosenAddress as a user choice, and dismissing the list keeps the previous option.
     */
    private void showLocationOptionsDialog() {
        DialogManager dialogManager = (DialogManager) DialogManager.getOnePickListDialogInstance(context, getLocationOptionsTitle(),
                getString(R.string.cancel), locations, false, new DialogManager.OnOnePickMadeListener() {
                    @Override
                    public void onSuccess(String itemPicked) {
                        setChosenAddress(itemPicked, false);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
        dialogManager.show(getFragmentManager(), null);
    }

    /**
     * Records the option, labels the button with it, and shows the address field only for the
     * address option; fromEvent true copies the event's stored location into the field, while a
     * user pick focuses the field instead.
     */
    private void setChosenAddress(String chosenAddress, boolean fromEvent) {
        chosenOption = chosenAddress;
        chooseFromListBtn.setText(chosenOption);
        if (chosenAddress.equals(locations[3])) {
            addressLayout.setVisibility(View.VISIBLE);
            addressEdit.setVisibility(View.VISIBLE);
            if (fromEvent) {
                addressEdit.setText(event.getLocation());
            } else {
                // Delays focusing by 200 ms so that it runs after the visibility change and the
                // closing list dialog rather than during them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GlobalMethods.createEditTextFocus(context, addressEdit, true);
                    }
                }, 200);
            }
        } else {
            // Other options hide the field but keep any typed text; that text is ignored on save,
            // because the location then uses the option label.
            addressEdit.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker at today and, once a date is set, a 24-hour time picker at the current
     * time; the time callback validates and stores the combined value for the end that isStartDate
     * names.
     */
    private void showDateDialog(final boolean isStartDate) {
        final Calendar myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        try {
                            // The current time is read when the time is set, not when the dialog
                            // opened, so the past check uses the moment of choice.
                            long currentDateMillis = Calendar.getInstance().getTime().getTime();

                            // The picker's month is zero-based, hence the +1; minutes and days are
                            // not padded here, which sdf accepts.
                            Date dateChosen = sdf.parse(dayOfMonth + "/" + (month + 1) + "/" +
                                    year + " " + hourOfDay + ":" + minute);
                            long dateChosenMillis = dateChosen.getTime();

                            Log.d("TAG", "currentDateMillis: " + (currentDateMillis - MINUTE * 2) +
                                    " dateChosenMillis: " + dateChosenMillis);

                            // Allows up to two minutes in the past: at 10:00:30 the limit is
                            // 9:58:30, so 9:59 passes and 9:58 is rejected with the past-date
                            // alert.
                            if ((currentDateMillis - MINUTE * 2) < dateChosenMillis) {
                                // A start later than the current end is refused and nothing is
                                // stored; an equal start and end pass.
                                if (isStartDate && endDateForMilli != null && endDateForMilli.getTime() < dateChosenMillis) {
                                    Log.d("TAG", "start date is after end date");
                                    DialogManager.getAlertDialogInstance(context, null,
                                            getString(R.string.start_date_cant_be_after_end_date),
                                            getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                }
                                            }).show(getFragmentManager(), null);
                                    return;
                                } else if (!isStartDate && startDateForMilli != null &&
                                        startDateForMilli.getTime() > dateChosenMillis) {
                                    {
                                        // An end earlier than the current start is refused in the
                                        // same way, leaving the previous end untouched.
                                        DialogManager.getAlertDialogInstance(context, null,
                                                getString(R.string.end_date_cant_be_before_start_date),
                                                getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                    }
                                                }).show(getFragmentManager(), null);
                                        Log.d("TAG", "end date before start date");
                                        return;
                                    }
                                }

                                // Builds the display text with zero-padded minute, day and month
                                // but an unpadded hour: hour 9, minute 7, day 5 and month index 2
                                // give "9:07 05/03/" followed by the year.
                                String datePicked = hourOfDay + ":" + (minute > 9 ? minute : ("0" + minute)) + " " +
                                        (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + "/" +
                                        ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "/" + year;

                                // Only the end that was picked changes; the other end's strings
                                // and Date keep their earlier values.
                                if (isStartDate) {
                                    startDateEdit.setText(datePicked);
                                    startDate = (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + "/" +
                                            ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "/" + year;
                                    startTime = hourOfDay + ":" + (minute > 9 ? minute : ("0" + minute));
                                } else {
                                    endDateEdit.setText(datePicked);
                                    endDate = (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)) + "/" +
                                            ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "/" + year;
                                    endTime = hourOfDay + ":" + (minute > 9 ? minute : ("0" + minute));
                                }

                                if (isStartDate) {
                                    // Reparses the stored strings so the Date used for saving
                                    // matches exactly what the field shows, with seconds at zero.
                                    startDateForMilli = sdf.parse(startDate + " " + startTime);
                                } else {
                                    endDateForMilli = sdf.parse(endDate + " " + endTime);
                                }
                            } else {
                                // A time too far in the past stores nothing, so the field keeps
                                // its earlier value.
                                DialogManager.getAlertDialogInstance(context, null,
                                        getString(R.string.cant_choose_past_date), getString(R.string.close), false,
                                        new DialogManager.OnAlertDismissListener() {
                                            @Override
                                            public void onDismiss() {
                                            }
                                        }).show(getFragmentManager(), null);
                            }
                        } catch (ParseException e) {
                            // A parse failure sends the fixed error text as a toast_message
                            // broadcast.
                            Log.d("TAG", "ParseException error: " + e);
                            Intent intent = new Intent("toast_message");
                            intent.putExtra("message", "אירעה תקלה, אנא נסה שנית");
                            context.sendBroadcast(intent);
                        }
                    }
                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),
                        true);
                timePickerDialog.show();
            }
        };

        // Both pickers start at the current date and time, read once when the date dialog opens.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Validates the form and rewrites the title, description, location and both times of the
     * calendar row with this id, then copies the saved values into the in-memory event.
     */
    private void updateEvent(final long eventId) {
        final String title = nameEdit.getText().toString().trim();
        final String description = descriptionEdit.getText().toString().trim();
        final String address = addressEdit.getText().toString().trim();
        // The address option stores the typed text as the location; any other option stores its
        // own label.
        final String location = chosenOption.equals(getString(R.string.address)) ? address : chosenOption;

        // Checks run in field order and stop at the first failure, marking only that field with an
        // error.
        if (title.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else if (description.isEmpty()) {
            descriptionEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // Re-adds the kind prefix that setEventData stripped, so a saved description always starts
        // with "<kind value> - ". An event without a prefix gets EVENT's.
        final String finalDesc = kind.getValue() + " - " + description;

        // The address text is required only when the address option is chosen.
        if (chosenOption.equals(getString(R.string.address)) && address.isEmpty()) {
            addressEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else if (startDateForMilli == null) {
            startDateEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else if (endDateForMilli == null) {
            endDateEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // The provider call runs on a new thread; the progress bar is hidden again from the
        // handler post below.
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, finalDesc);
                values.put(CalendarContract.Events.EVENT_LOCATION, location);
                values.put(CalendarContract.Events.DTSTART, startDateForMilli.getTime());
                values.put(CalendarContract.Events.DTEND, endDateForMilli.getTime());
                // Targets the row by appending the id to the events URI, so no selection is
                // passed; the returned row count is only logged.
                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                int rows = cr.update(updateUri, values, null, null);

                Log.d("TAG", "Rows updated: " + rows);

                // The shared event object takes the saved values, including the prefixed
                // description, so a later edit strips the prefix again in setEventData.
                event.setTitle(title);
                event.setDesc(finalDesc);
                event.setLocation(location);
                event.setBeginDate(startDateForMilli);
                event.setEndDate(endDateForMilli);

                // UI changes go through the handler because this code runs on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);

                        DialogManager.getAlertDialogInstance(context, null, getString(R.string.updated_to_calendar_successfully),
                                getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        // Once the user closes the success alert, the form closes
                                        // and both update_list and update_event are broadcast.
                                        closeFragment();
                                        context.sendBroadcast(new Intent("update_list"));
                                        context.sendBroadcast(new Intent("update_event"));
                                    }
                                }).show(getFragmentManager(), null);
                    }
                });
            }
        }).start();
    }

    /**
     * Validates the form, prefixes the description with the kind value and, if calendar permission
     * is already held, inserts a new row into a chosen calendar on a worker thread.
     */
    private void saveEvent() {
        final String name = nameEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        final String finalDescription;

        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else if (description.isEmpty()) {
            descriptionEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else {
            // For example, a meeting with the text "room change" is stored as MEETING's value,
            // then " - ", then "room change".
            finalDescription = kind.getValue() + " - " + description;
        }
        if (startDateForMilli == null) {
            startDateEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        } else if (endDateForMilli == null) {
            endDateEdit.setError(getString(R.string.cant_leave_that_empty));
            return;
        }

        // Saving goes on only when needToGetPermission returns false; otherwise nothing more
        // happens here, and a grant reported under request code 1 calls saveEvent again from
        // onRequestPermissionsResult.
        if (!PermissionManager.needToGetPermission((Activity) context,
                1, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)) {
            String address = addressEdit.getText().toString().trim();
            final String location;

            if (chosenOption.equals(getString(R.string.address))) {
                location = address;
            } else {
                location = chosenOption;
            }

            progressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays 0 when no calendar display name contains "@", and the insert then uses
                    // calendar id 0, which the calendar may refuse.
                    long calID = 0;

                    // Reads the id and display name of every calendar the provider lists.
                    Cursor cursor = context.getContentResolver()
                            .query(CalendarContract.Calendars.CONTENT_URI,
                                    new String[]{
                                            CalendarContract.Calendars._ID,
                                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                                    }, null, null, null);

                    String[] ids = {};

                    // the last calendar whose display name looks like an account address is used
                    while (cursor.moveToNext()) {
                        final String id = cursor.getString(0);
                        final String displayName = cursor.getString(1);

                        if (displayName.contains("@")) {
                            ids = new String[]{id};
                        }
                    }

                    if (ids.length > 0) {
                        // Converts the provider's _ID string back into the numeric calendar id.
                        calID = Long.parseLong(ids[0]);
                    }

                    ContentResolver cr = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    // Start and end are written as epoch milliseconds, and the provider requires a
                    // timezone for inserted events, so the device default is supplied.
                    values.put(CalendarContract.Events.DTSTART, startDateForMilli.getTime());
                    values.put(CalendarContract.Events.DTEND, endDateForMilli.getTime());
                    values.put(CalendarContract.Events.TITLE, name);
                    values.put(CalendarContract.Events.DESCRIPTION, finalDescription);
                    values.put(CalendarContract.Events.EVENT_LOCATION, location);
                    values.put(CalendarContract.Events.CALENDAR_ID, calID);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                    // A refused insert returns no uri: the form stays open and the user is told.
                    if (uri == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        // The error broadcast is sent straight from the worker thread, since
                        // sendBroadcast needs no looper.
                        Intent intent = new Intent("toast_message");
                        intent.putExtra("message", "אירעה תקלה, אנא נסה שנית");
                        context.sendBroadcast(intent);
                        return;
                    }

                    // get the event ID that is the last element in the Uri
                    long eventID = Long.parseLong(uri.getLastPathSegment());

                    Log.d("TAG", "event id: " + eventID);
                    // Success shows an alert whose dismissal closes the form and broadcasts
                    // update_list; unlike an update, no update_event is sent.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            DialogManager.getAlertDialogInstance(context, null, getString(R.string.save_to_calendar_successfully),
                                    getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            closeFragment();
                                            context.sendBroadcast(new Intent("update_list"));
                                        }
                                    }).show(getFragmentManager(), null);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Picks the location dialog title from kind; no current enum value reaches the default branch,
     * which falls back to the event title.
     */
    private String getLocationOptionsTitle() {
        int resId;
        switch (kind) {
            case EVENT:
                resId = R.string.location_of_event;
                break;

            case MEETING:
                resId = R.string.location_of_meeting;
                break;

            case VACATION:
                resId = R.string.location_of_vacation;
                break;

            default:
                resId = R.string.location_of_event;
                break;
        }

        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("TAG", "CreateEventFragment onRequestPermissionResult");
        // Only request code 1, used by saveEvent, is handled here, and only the first result is
        // checked; a grant reruns saveEvent with the form as it stands.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveEvent();

                }
                return;
            }
        }
    }

    /**
     * Puts the fragment in edit mode; it must be set before loadData, which reads it to fill the
     * form.
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    public void setFilledDate(Date filledDate) {
        // Must be set before loadData, which prefills the dates from it when no event is being
        // edited.
        this.filledDate = filledDate;
    }
}
