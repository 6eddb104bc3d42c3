/*
 * Shows one calendar Event in detail. The title goes in the action bar, the description is hidden
 * when null or empty, and the start date is always shown. The end date gets its own row, or the
 * start header is relabelled as a single date when there is no end date. The edit button opens
 * CreateEventFragment on the same Event object. Between onStart and onStop a receiver for
 * UPDATE_EVENT redraws the view, reading only the held Event and never the broadcast's extras.
 */
package com.ixrovio.main.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.profile.fragments.CreateEventFragment;
import com.ixrovio.util.base.BaseActivity;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Event;

public class EventDetailFragment extends BaseFragment {

    /**
     * The broadcast action that makes a visible detail screen redraw itself.
     */
    public static final String UPDATE_EVENT = "update_event";
    private Event event;

    private TextView descriptionText, startDateHeader, startDateText, endDateText;
    private ImageView editBtn;
    private LinearLayout endDateContainer;

    /**
     * The event must be non-null, since its title is read here to set the fragment title.
     */
    public static BaseFragment getInstance(Event event) {
        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setTitle(event.getTitle());
        fragment.setEvent(event);
        return fragment;
    }

    private BroadcastReceiver updateEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the held Event's current fields are shown, so a redraw reflects changes made to
            // that same object.
            if (event != null)
                setEventData();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop. Unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two must stay balanced.
        context.registerReceiver(updateEventReceiver, new IntentFilter(UPDATE_EVENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        context.unregisterReceiver(updateEventReceiver);
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void findViews(View view) {
        descriptionText = (TextView) view.findViewById(R.id.fragment_event_detail_description_text);
        startDateHeader = (TextView) view.findViewById(R.id.fragment_event_detail_start_date_header);
        startDateText = (TextView) view.findViewById(R.id.fragment_event_detail_start_date_text);
        endDateText = (TextView) view.findViewById(R.id.fragment_event_detail_end_date_text);
        editBtn = (ImageView) view.findViewById(R.id.fragment_event_detail_edit_btn);
        endDateContainer = (LinearLayout) view.findViewById(R.id.fragment_event_detail_end_date_container);

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same Event instance, so edits made to it are what a later
                // UPDATE_EVENT redraw displays.
                changeFragment(CreateEventFragment.getInstance(getString(R.string.edit_event), event), true);
            }
        });
    }

    @Override
    public void loadData() {
        setEventData();
    }

    /**
     * Needs views from findViews and a non-null event, and assumes context is a BaseActivity with
     * a support action bar.
     */
    private void setEventData() {
        ((BaseActivity) context).getSupportActionBar().setTitle(event.getTitle());
        if (event.getDesc() != null && !event.getDesc().isEmpty()) {
            descriptionText.setText(event.getDesc());
            descriptionText.setVisibility(View.VISIBLE);
        } else
            descriptionText.setVisibility(View.GONE);

        startDateText.setText(event.getPresentableDate(true));
        // With no end date, the start header reads as a plain date and the end row is hidden.
        if (event.getEndDate() != null) {
            endDateText.setText(event.getPresentableDate(false));
        } else {
            startDateHeader.setText(R.string.date);
            endDateContainer.setVisibility(View.GONE);
        }
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
