/*
 * Lists calendar instances from the Android Calendar provider, from now until 30 days ahead.
 * getEvents checks read and write calendar permissions through PermissionManager and picks a
 * calendar whose display name contains "@". A worker thread then queries Instances, and the
 * results are posted to the main-thread handler, which refills the shared list, notifies the
 * adapter and toggles the empty-state text. PERMISSION_GRANTED and UPDATE_LIST broadcasts rerun
 * getEvents, and the receivers live from attach to detach. The create button offers event kinds
 * that lead to CreateEventFragment, and loadData also sends a GET to "calendar" without a
 * listener.
 */
package com.ixrovio.main.events;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.profile.fragments.CreateEventFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.models.Event;
import com.ixrovio.util.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EventsFragment extends BaseFragment {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. This is computed as int before widening to long, and it
     * fits.
     */
    private static final long DAY_IN_MILLI = 24 * 60 * 60 * 1000;
    private static final long HOUR_IN_MILLI = 60 * 60 * 1000;

    /**
     * Broadcast action that triggers a reload once calendar permission has been granted.
     */
    public static final String PERMISSION_GRANTED = "permission_granted";
    public static final String UPDATE_LIST = "update_list";

    private LinearLayout createNewBtn;
    private RecyclerView eventsRecycler;
    private TextView noEventsContainer;
    private ArrayList<Event> events;

    private EventsAdapter eventsAdapter;
    private Handler handler;
    private ProgressBar progressBar;

    /**
     * Package-private so EventsAdapter can reload after a delete. If permission is still needed,
     * nothing loads now, and a later PERMISSION_GRANTED broadcast runs this again.
     */
    void getEvents() {
        if (!PermissionManager.needToGetPermission((MainActivity) context, 4, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) {
            long calendarId = getCalendarID();
            // getCalendarID returns 0 when no calendar matched, which is logged. Any other id
            // below 1 also returns without loading.
            if (calendarId < 1) {
                if (calendarId == 0)
                    Log.d("TAG", "calendar is not available");
                return;
            }
            getEvents(calendarId);
        }
    }

    public static BaseFragment getInstance(String title) {
        EventsFragment fragment = new EventsFragment();
        fragment.setTitle(title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context.registerReceiver(permissionGrantedReceiver, new IntentFilter(PERMISSION_GRANTED));
        context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context.registerReceiver(permissionGrantedReceiver, new IntentFilter(PERMISSION_GRANTED));
        context.registerReceiver(updateListReceiver, new IntentFilter(UPDATE_LIST));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Balances the registrations made on attach. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(permissionGrantedReceiver);
        context.unregisterReceiver(updateListReceiver);
    }

    private BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getEvents();
        }
    };

    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getEvents();
        }
    };

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void findViews(View view) {
        createNewBtn = (LinearLayout) view.findViewById(R.id.fragment_events_create_new_event_btn);
        eventsRecycler = (RecyclerView) view.findViewById(R.id.fragment_events_recycler);
        noEventsContainer = (TextView) view.findViewById(R.id.fragment_events_no_events_container);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_events_progress_bar);

        createNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Index order matters below. Index 1 leads to MEETING and index 2 to VACATION,
                // while index 0 ("event") and index 3 ("other") both fall through to EVENT.
                final String[] options = new String[]{getString(R.string.event), getString(R.string.meeting), getString(R.string.vacation), getString(R.string.other)};
                DialogManager.getOnePickListDialogInstance(context, getString(R.string.calendar_activities), getString(R.string.cancel), options, false, new DialogManager.OnOnePickMadeListener() {
                    @Override
                    public void onSuccess(String option) {
                        BaseFragment fragment;
                        // Options are matched by their displayed text, so the strings in options
                        // must be distinct.
                        if (option.equals(options[1])) {
                            fragment = CreateEventFragment.getInstance(getString(R.string.add_meeting_calendar), CreateEventFragment.EventKind.MEETING);
                        } else if (option.equals(options[2])) {
                            fragment = CreateEventFragment.getInstance(getString(R.string.add_vacation_calendar), CreateEventFragment.EventKind.VACATION);
                        } else {
                            fragment = CreateEventFragment.getInstance(getString(R.string.add_event_calendar), CreateEventFragment.EventKind.EVENT);
                        }
                        changeFragment(fragment, true);
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(), null);
            }
        });
    }


    @Override
    public void loadData() {
        events = new ArrayList<>();
        // The no-argument Handler binds to the looper of the thread running loadData, so posts
        // from the worker thread run there.
        handler = new Handler();
        eventsRecycler.setLayoutManager(new LinearLayoutManager(context));
        eventsAdapter = new EventsAdapter(context, events, this);
        eventsRecycler.setAdapter(eventsAdapter);
        getEvents();
        // The response is ignored, since no listener is passed.
        enteredToScreen();
    }

    private void enteredToScreen() {
        new HttpRequest.Builder(context, attachedToContext, "calendar", true, HttpMethod.GET)
                .addToken()
                .start(null);
    }

    /**
     * Each cursor row holds an id and a display name. For example, rows (1, "Holidays"), (3,
     * "x@y") and (7, "Work") return 3.
     */
    private long getCalendarID() {
        ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
        String[] calIds = new String[0];
        // the last calendar whose display name looks like an account address wins
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            final String displayName = cursor.getString(1);
            if (displayName.contains("@")) {
                calIds = new String[]{id};
            }
        }
        // Returns 0 when no name contains "@", which getEvents treats as no calendar.
        return calIds.length > 0 ? Long.parseLong(calIds[0]) : 0;
    }

    private void getEvents(final long calendarId) {
        // Shown on the calling thread before the worker starts. It is hidden only in the posted
        // result.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Event> temp = new ArrayList<>();

                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = new String[]{CalendarContract.Instances.BEGIN, CalendarContract.Instances.END_MINUTE,
                        CalendarContract.Instances.START_MINUTE, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION};

                // The ? placeholder is bound to calendarId through selectionArgs.
                String selection = CalendarContract.Events.CALENDAR_ID + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(calendarId)};
                String orderBy = CalendarContract.Instances.BEGIN + " ASC";

                // The Instances URI needs the range start and end appended as path segments.
                // Recurring events are expanded into one row per occurrence inside that range.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

                Calendar calendar = Calendar.getInstance();
                long curTime = calendar.getTimeInMillis();
                // For example, the end is curTime + 2,592,000,000 ms, which is 30 days computed in
                // long arithmetic because DAY_IN_MILLI is long.
                calendar.setTimeInMillis(curTime + 30 * DAY_IN_MILLI);
                long futureTime = calendar.getTimeInMillis();

                ContentUris.appendId(builder, curTime);
                ContentUris.appendId(builder, futureTime);

                // Results are sorted by occurrence start time, ascending.
                Cursor cursor = contentResolver.query(builder.build(), projection, selection, selectionArgs, orderBy);

                while (cursor.moveToNext()) {
                    // BEGIN and END are epoch milliseconds, so they map directly to Date.
                    Date startDate = new Date(cursor.getLong(cursor.getColumnIndex(projection[0])));
                    Date endDate = new Date(cursor.getLong(cursor.getColumnIndex(projection[3])));
                    // Every occurrence of a recurring event shares this id, so several rows can
                    // carry the same id.
                    long eventId = cursor.getLong(cursor.getColumnIndex(projection[4]));
                    String title = cursor.getString(cursor.getColumnIndex(projection[5]));
                    String desc = cursor.getString(cursor.getColumnIndex(projection[6]));
                    String location = cursor.getString(cursor.getColumnIndex(projection[7]));

                    temp.add(new Event(eventId, title, desc, startDate, endDate, location));
                }
                // Results are collected in temp off the main thread. The adapter's list is changed
                // only inside this posted runnable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.clear();
                        events.addAll(temp);
                        eventsAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // An empty result hides the recycler and shows the no-events text.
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
}
