/*
 * Collects the address and the start and end times of an event whose day is already fixed by the
 * date passed to getInstance, then moves on to a location screen with those values. loadData first
 * checks both calendar permissions and, if either is missing, offers a dialog that requests them.
 * Each time field opens a 24-hour time picker. The chosen hour and minute are applied to the fixed
 * day and checked against the other end before they are kept. The next button checks the fields in
 * order and hands the kind, the address and both Dates to LocationCheckFragment.
 */
package com.ixrovio.main.date_check;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.ixrovio.R;
import com.ixrovio.main.profile.fragments.CreateEventFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.permissions.PermissionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateEventFromCheckFragment extends BaseFragment {
    /**
     * Formatters for date-only, time-only and combined text. setFilledDateOnEdits uses the first
     * two.
     */
    private static SimpleDateFormat eventSdfDate = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat eventSdfTime = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat eventSdfPresentableDate = new SimpleDateFormat("HH:mm dd/MM/yyyy");
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private static final long MINUTE = 60 * 1000;///1 minute in ms

    /**
     * The day of the event. Its date part becomes the day of both picked times.
     */
    private Date filledDate;

    private String startDate;
    private String startTime;
    /**
     * The start and end as full Date values. Each stays null until a time is picked, and
     * moveToNextScreen treats null as an empty field.
     */
    private Date startDateForMilli;
    private String endDate;
    private String endTime;
    private Date endDateForMilli;

    private EditText addressEdit;
    private EditText startDateEdit;
    private EditText endDateEdit;
    private RelativeLayout nextBtn;
    private ProgressBar progressBar;
    private CreateEventFragment.EventKind kind;
    private Handler handler;


    public static BaseFragment getInstance(String title, CreateEventFragment.EventKind kind, Date date) {
        CreateEventFromCheckFragment createEventFromCheckFragment = new CreateEventFromCheckFragment();
        createEventFromCheckFragment.setTitle(title);
        createEventFromCheckFragment.setKind(kind);
        createEventFromCheckFragment.setFilledDate(date);
        return createEventFromCheckFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_event_from_check, container, false);
    }

    @Override
    public void findViews(View fragmentView) {
        addressEdit = (EditText) fragmentView.findViewById(R.id.fragment_create_event_from_check_address_edit);
        startDateEdit = (EditText) fragmentView.findViewById(R.id.fragment_create_event_from_check_start_date_edit);
        endDateEdit = (EditText) fragmentView.findViewById(R.id.fragment_create_event_from_check_end_date_edit);
        nextBtn = (RelativeLayout) fragmentView.findViewById(R.id.fragment_create_event_from_check_next_btn);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.fragment_create_event_from_check_progress_bar);


        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(true);
            }
        });
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(false);
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToNextScreen();
            }
        });
    }

    @Override
    public void loadData() {
        handler = new Handler();
        // The dialog appears when either calendar permission is missing, not only when both are.
        // Confirming asks for both at once with request code 2.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            DialogManager.getConfirmCancelDialogInstance(context, getString(R.string.system_permissions_required), getString(R.string.write_calendar_permission_alert), getString(R.string.request_permission), getString(R.string.close), false, new DialogManager.OnConfirmOrCancelListener() {
                @Override
                public void onConfirm() {
                    PermissionManager.needToGetPermission((Activity)context, 2, android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);
                }

                @Override
                public void onCancel() {

                }
            }).show(getFragmentManager(), null);
        }
    }

    private void moveToNextScreen() {
        // The text is trimmed first, so an address of only spaces counts as empty.
        String address = addressEdit.getText().toString().trim();
        // The checks run in order and stop at the first failure, so only one field shows an error
        // at a time. For example, with an empty address and no times picked, only the address
        // field is marked.
        if (address.isEmpty()) {
            addressEdit.setError(getString(R.string.cant_leave_that_empty));
        } else if (startDateForMilli==null) {
            startDateEdit.setError(getString(R.string.cant_leave_that_empty));
        } else if (endDateForMilli==null) {
            endDateEdit.setError(getString(R.string.cant_leave_that_empty));
        } else {
            // Passes the kind, the trimmed address and both picked Dates to LocationCheckFragment,
            // with the location_info string as its title.
            changeFragment(LocationCheckFragment.getInstance(getString(R.string.location_info), kind, address, startDateForMilli, endDateForMilli) ,true);
        }
    }

    private void setFilledDateOnEdits() {
        startDateForMilli = filledDate;
        startDate = eventSdfDate.format(startDateForMilli);
        startTime = eventSdfTime.format(startDateForMilli);
        endDateForMilli = filledDate;
        endDate = eventSdfDate.format(endDateForMilli);
        endTime = eventSdfTime.format(endDateForMilli);
    }


    ///only the time is picked, the day is always the filled date
    private void showDateDialog(final boolean start) {
        // now seeds the picker with the current hour and minute. The callback then reuses it to
        // build the chosen Date.
        final Calendar now = Calendar.getInstance();
        // The final true argument puts the picker in 24-hour mode.
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hours, int minutes) {
                // Resetting to filledDate keeps its day, while the hour, minute and seconds are
                // replaced. The milliseconds stay as they were in filledDate.
                now.setTimeInMillis(filledDate.getTime());
                now.set(Calendar.HOUR_OF_DAY, hours);
                now.set(Calendar.MINUTE, minutes);
                now.set(Calendar.SECOND, 0);
                Date date = now.getTime();
                // The comparisons are strict, so equal start and end times are accepted. For
                // example, with the end at 10:00, picking 11:00 as the start is rejected and
                // neither field changes, while picking 10:00 is kept.
                if (start && endDateForMilli!=null && endDateForMilli.getTime() < date.getTime()) {
                    Log.d("TAG","start date is after end date");
                    DialogManager.getAlertDialogInstance(context, null, getString(R.string.start_date_cant_be_after_end_date), getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
                } else if (!start && startDateForMilli!=null && startDateForMilli.getTime() > date.getTime()) {
                    DialogManager.getAlertDialogInstance(context, null, getString(R.string.end_date_cant_be_before_start_date), getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }).show(getFragmentManager(), null);
                    Log.d("TAG","end date before start date");
                } else {
                    // Hours are not padded but minutes are. For example, 9 and 5 give 9:05, and 14
                    // and 30 give 14:30.
                    String timeTxt = hours + ":" + (minutes>9 ? minutes:("0" + minutes));
                    if (start) {
                        startDateEdit.setText(timeTxt);
                        startDateForMilli = date;
                    } else {
                        endDateEdit.setText(timeTxt);
                        endDateForMilli = date;
                    }
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    /**
     * Called by getInstance before the fragment is shown.
     */
    public void setFilledDate(Date filledDate) {
        this.filledDate = filledDate;
    }

    public void setKind(CreateEventFragment.EventKind kind) {
        this.kind = kind;
    }
}
