/*
 * Shows a finished event (title, description, address, start and end) for confirmation and, on
 * save, writes it into the device calendar. The values come in through the setters called by
 * getInstance, are shown by loadData, and are read again by the background thread in saveEvent.
 * That thread picks a calendar and inserts the event through the calendar content provider. It
 * then posts back through the handler made in loadData to hide the progress bar and show a success
 * dialog (or, when nothing was inserted, a failure dialog); dismissing the success dialog finishes
 * the activity and broadcasts update_list. loadData must therefore have run before the save button
 * is used.
 */
package com.ixrovio.main.date_check;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.permissions.PermissionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ConfirmEventFragment extends BaseFragment {
    /**
     * Prints the time first and then day/month/year. The formatter is shared by all instances and
     * is used only from loadData, on the thread that runs it.
     */
    private static SimpleDateFormat eventSdfPresentableDate = new SimpleDateFormat("HH:mm dd/MM/yyyy");

    private String eventTitle;
    private String desc;
    private String address;
    private Date startDate;
    private Date endDate;

    private TextView titleText;
    private TextView descText;
    private TextView addressText;
    private TextView startDateText;
    private TextView endDateText;
    private RelativeLayout saveBtn;
    private ProgressBar progressBar;
    private Handler handler;


    /**
     * title is the screen title handed to BaseFragment. The other arguments are event data kept in
     * plain fields rather than in an arguments Bundle.
     */
    public static BaseFragment getInstance(String title, String eventTitle, String desc, String address, Date startDate, Date endDate) {
        ConfirmEventFragment confirmEventFragment = new ConfirmEventFragment();
        confirmEventFragment.setTitle(title);
        confirmEventFragment.setEventTitle(eventTitle);
        confirmEventFragment.setDesc(desc);
        confirmEventFragment.setAddress(address);
        confirmEventFragment.setStartDate(startDate);
        confirmEventFragment.setEndDate(endDate);
        return confirmEventFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_event, container, false);
    }

    @Override
    public void findViews(View fragmentView) {
        titleText = (TextView) fragmentView.findViewById(R.id.fragment_confirm_event_title_text);
        descText = (TextView) fragmentView.findViewById(R.id.fragment_confirm_event_desc_text);
        addressText = (TextView) fragmentView.findViewById(R.id.fragment_confirm_event_address_text);
        startDateText = (TextView) fragmentView.findViewById(R.id.fragment_confirm_event_start_date_text);
        endDateText = (TextView) fragmentView.findViewById(R.id.fragment_confirm_event_end_date_text);
        saveBtn = (RelativeLayout) fragmentView.findViewById(R.id.fragment_confirm_event_save_btn);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.fragment_confirm_event_progress_bar);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent();
            }
        });
    }

    @Override
    public void loadData() {
        // The handler is created on the thread that runs loadData, so the save thread can post its
        // UI work back to that thread.
        handler = new Handler();
        titleText.setText(eventTitle);
        descText.setText(desc);
        addressText.setText(address);
        // startDate and endDate must be non-null by this point, because they are passed straight
        // to format.
        startDateText.setText(eventSdfPresentableDate.format(startDate));
        endDateText.setText(eventSdfPresentableDate.format(endDate));
    }



    private void saveEvent() {
        // The calendar work runs only when PermissionManager reports, with request code 1, that no
        // request is needed for both calendar permissions. Otherwise this click does nothing more.
        if (!PermissionManager.needToGetPermission((Activity)context, 1, android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR)) {
            progressBar.setVisibility(View.VISIBLE);
            // Provider queries and the insert run off the calling thread, and every view change
            // inside this thread goes through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ///first find a calendar whose display name is an e-mail address (the last such one found is used)
                    final String[] projectionInfo = new String[] {
                            CalendarContract.Calendars._ID,
                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    };


                    Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projectionInfo, null, null, null);
                    String calId = "";
                    while (cursor.moveToNext()) {
                        final String _id = cursor.getString(0);///calendar id
                        final String displayName = cursor.getString(1);///calendar name
                        if (displayName.contains("@")) {
                            calId = _id;
                        }
                    }

                    // If no display name contains an at sign, calId stays empty and calendar id 0
                    // is written instead of a parsed id.
                    long calID = calId.length()>0 ? Long.parseLong(calId):0;

                    ///Insert the new event data to the new argument object
                    ContentResolver cr = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    // Start and end are stored as epoch milliseconds, the unit that DTSTART and
                    // DTEND take.
                    values.put(CalendarContract.Events.DTSTART, startDate.getTime());
                    values.put(CalendarContract.Events.DTEND, endDate.getTime());
                    values.put(CalendarContract.Events.TITLE, eventTitle);
                    values.put(CalendarContract.Events.DESCRIPTION, desc);
                    values.put(CalendarContract.Events.EVENT_LOCATION, address);
                    values.put(CalendarContract.Events.CALENDAR_ID, calID);///the id of the calendar found above
                    // The calendar provider requires a time zone for timed events, so the device's
                    // default zone id is used.
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                    //insert the new event details to the chosen calendar and get the event id
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    // The URI of the inserted row ends in the new event's id, which is parsed here
                    // only for logging. A provider that inserted nothing answers null; the id is
                    // then -1 and the user is told the save failed.
                    final long eventID = uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
                    Log.d("TAG", "event id: " + eventID);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            DialogManager.getAlertDialogInstance(context, null, getString(eventID != -1 ? R.string.save_to_calendar_successfully : R.string.there_problem_try_again_later), getString(R.string.close), false, new DialogManager.OnAlertDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // After a failed save the screen stays open to try again.
                                    if (eventID == -1)
                                        return;
                                    ((BaseActivity)context).finish();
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
     * The setters are called by getInstance. Each one only stores its value for loadData and
     * saveEvent to read.
     */
    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
