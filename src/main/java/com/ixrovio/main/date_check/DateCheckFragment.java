/*
 * Shows the calendar events of one day and lets the user start creating a new one for that day.
 * getInstance stores the title and date. loadData needs findViews to have run first, since it uses
 * the recycler found there; it binds an empty list to the adapter and calls getEvents. getEvents
 * checks calendar permissions and picks a calendar id with getCalendarID. A background thread then
 * reads that day's instances and posts them back, where the shared events list is refilled and
 * either the list or the empty-state text is shown. The create button opens a pick list, and the
 * choice decides which event kind is passed to CreateEventFromCheckFragment along with the same
 * date.
 */
package com.ixrovio.main.date_check;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.events.EventsAdapter;
import com.ixrovio.main.profile.fragments.CreateEventFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Event;
import com.ixrovio.util.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateCheckFragment extends BaseFragment {

    //Widget
    private RecyclerView eventsRecycler;
    /**
     * Shown instead of the recycler when the loaded day has no events.
     */
    private TextView noEventsContainer;
    /**
     * Visible while the background calendar query runs, and hidden once its results are posted
     * back.
     */
    private ProgressBar progressBar;

    //Vars
    private Date date;
    /**
     * This same list instance is handed to EventsAdapter in loadData, so query results are copied
     * into it rather than replacing it, and the adapter keeps seeing them.
     */
    private ArrayList<Event> events;
    private EventsAdapter eventsAdapter;
    /**
     * Created in loadData on the thread that calls it, which binds it to that thread's looper; the
     * query thread posts its results through it so the views are only touched there.
     */
    private Handler handler;

    /**
     * Get new instance of this fragment
     * @param title - title of the fragment
     * @param date - date to get events for
     * @return fragment instance
     */
    public static BaseFragment getInstance(String title, Date date){
        DateCheckFragment dateCheckFragment=new DateCheckFragment();
        dateCheckFragment.setTitle(title);
        dateCheckFragment.setDate(date);
        return dateCheckFragment;
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_check,container,false);
    }

    @Override
    public void findViews(View view) {
        eventsRecycler=(RecyclerView)view.findViewById(R.id.fragment_date_check_recycler);
        noEventsContainer=(TextView)view.findViewById(R.id.fragment_date_check_no_events_container);
        progressBar=(ProgressBar)view.findViewById(R.id.fragment_date_check_progress_bar);
        view.findViewById(R.id.fragment_date_check_create_new_event_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of this array matters, because the listener below compares the pick
                // against options[1] and options[2] by index.
                final String[] options=new String[]{getString(R.string.event),getString(R.string.meeting),
                        getString(R.string.vacation),getString(R.string.other)};
                DialogManager.getOnePickListDialogInstance(context, getString(R.string.calendar_activities),
                        getString(R.string.cancel), options, false, new DialogManager.OnOnePickMadeListener() {
                    @Override
                    public void onSuccess(String pickMade) {
                        BaseFragment fragment;
                        // Meeting and vacation map to their own kinds; any other pick, including
                        // event and other, falls through to EVENT.
                        if(pickMade.equals(options[1])){
                            fragment=CreateEventFromCheckFragment.getInstance(getString(R.string.add_meeting_calendar),
                                    CreateEventFragment.EventKind.MEETING,date);
                        }else{
                            if(pickMade.equals(options[2])){
                                fragment=CreateEventFromCheckFragment.getInstance(getString(R.string.add_vacation_calendar),
                                        CreateEventFragment.EventKind.VACATION,date);

                            }else{
                                fragment=CreateEventFromCheckFragment.getInstance(getString(R.string.add_event_calendar),
                                        CreateEventFragment.EventKind.EVENT,date);
                            }
                        }
                        changeFragment(fragment,true);
                    }

                    // Dismissing the pick list does nothing, so no fragment change happens.
                    @Override
                    public void onDismiss() {

                    }
                }).show(getFragmentManager(),null);
            }
        });
    }

    @Override
    public void loadData() {
        // Each call makes a new list and builds a new adapter around it, so the adapter and the
        // events field always refer to the same list.
        events=new ArrayList<>();
        handler=new Handler();
        eventsRecycler.setLayoutManager(new LinearLayoutManager(context));
        eventsAdapter=new EventsAdapter(context,events,this);
        eventsRecycler.setAdapter(eventsAdapter);
        getEvents();
    }

    public void getEvents() {
        // Request code that identifies this calendar permission request to the permission manager.
        int requestCode=4;
        // The calendar is queried only when both permissions are already granted. Otherwise the
        // permission manager asks for them, nothing loads in this call, and DateCheckActivity calls
        // again once they are granted.
        if(!PermissionManager.needToGetPermission((DateCheckActivity)context,requestCode,
                Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR)){
            final long calendarId = getCalendarID();
            // getCalendarID returns 0 when no calendar matches, and only that case is logged; any
            // id below 1 stops the load, which leaves the list and the progress bar as they were.
            if(calendarId<1){
                if(calendarId==0){
                    Log.d("TAG", "calendar is not available");
                }
                return;
            }
            getEvents(calendarId);
        }
    }

    /**
     * Walks every calendar row and keeps the id of the last one whose display name contains "@",
     * so when several calendars match, the later row wins. It returns 0 when none matches.
     */
    private long getCalendarID() {
        ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        ContentResolver contentResolver=context.getContentResolver();
        Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                (new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}),
                                null, null, null);
        String returnedId=null;
        while (cursor.moveToNext()) {
            final String  _id = cursor.getString(0);
            final String calendarDisplayName = cursor.getString(1);
            if(calendarDisplayName.contains("@")){
                returnedId=_id;
            }
        }
        if(returnedId!=null){
            return Long.parseLong(returnedId);
        }
        return 0;
    }

    /**
     * Runs the instances query for the fragment's date on a new thread, then applies the results
     * on the handler's thread.
     */
    private void getEvents(final long calendarId) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Event> temp=new ArrayList<>();
                ContentResolver cr=context.getContentResolver();
                String[] selectionArguments=new String[]{String.valueOf(calendarId)};
                Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(date);
                // Moves the time to the start of the date's day, so a date at 15:30 becomes 00:00
                // that day; end is then 86,400,000 ms (24 hours) after start.
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                long start=calendar.getTimeInMillis();
                calendar.setTimeInMillis(start+1000*60*60*24);
                long end=calendar.getTimeInMillis();
                // The Instances URI takes the range start and end as two appended path segments,
                // in that order.
                ContentUris.appendId(uriBuilder, start);
                ContentUris.appendId(uriBuilder, end);
                String[] EVENT_PROJECTION = new String[]{
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END_MINUTE,
                        CalendarContract.Instances.START_MINUTE,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.EVENT_LOCATION
                };
                // Earliest start comes first, so the adapter lists the day in time order.
                String orderBy="begin ASC";
                // Restricts results to the calendar chosen by getCalendarID, whose id is bound
                // through selectionArguments.
                String filter=CalendarContract.Instances.CALENDAR_ID+" = ?";

                Cursor cursor=cr.query(uriBuilder.build(), EVENT_PROJECTION, filter, selectionArguments, orderBy);
                while(cursor.moveToNext()){
                    // Columns are found by name using the projection entries at indexes 0, 3, 4,
                    // 5, 6 and 7; reordering the array would change which column each value comes
                    // from.
                    final Date begin=new Date(cursor.getLong(cursor.getColumnIndex(EVENT_PROJECTION[0])));
                    final Date endDate=new Date(cursor.getLong(cursor.getColumnIndex(EVENT_PROJECTION[3])));
                    final long eventId=cursor.getLong(cursor.getColumnIndex(EVENT_PROJECTION[4]));
                    final String title=cursor.getString(cursor.getColumnIndex(EVENT_PROJECTION[5]));
                    final String desc=cursor.getString(cursor.getColumnIndex(EVENT_PROJECTION[6]));
                    final String address=cursor.getString(cursor.getColumnIndex(EVENT_PROJECTION[7]));
                    Event event=new Event(eventId,title,desc,begin,endDate,address);
                    temp.add(event);
                }
                // Results are gathered in temp off the main thread and only copied into events
                // inside the posted runnable, so the adapter's list changes only on the handler's
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.clear();
                        events.addAll(temp);
                        eventsAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // After each load, exactly one of the recycler and the empty-state text is
                        // visible.
                        if(events.size()>0){
                            eventsRecycler.setVisibility(View.VISIBLE);
                            noEventsContainer.setVisibility(View.GONE);
                        }else{
                            eventsRecycler.setVisibility(View.GONE);
                            noEventsContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The worker thread in getEvents reads this date, so it has to be set before loadData runs;
     * getInstance sets it.
     */
    public void setDate(Date date) {
        this.date = date;
    }
}
