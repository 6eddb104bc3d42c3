/*
 * Binds a list of calendar Events to rows showing title, begin time and description. Tapping a row
 * asks the container fragment to open EventDetailFragment for that event. The delete button,
 * hidden when the container is DashboardFragmentV2, shows a yes/no dialog. Confirming deletes the
 * event from the system calendar and asks an EventsFragment or DateCheckFragment container to
 * reload. The list is held by reference, so the owner's clear, addAll and notify calls decide what
 * is shown.
 */
package com.ixrovio.main.events;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.date_check.DateCheckFragment;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

    /**
     * Uses the default locale and time zone and omits the year. For example, a begin time of 5
     * March at 14:07 shows as "05/03 14:07".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");

    private Context context;
    private ArrayList<Event> events;
    private BaseFragment containerFragment;
    /**
     * Fixed once from the container's type in the constructor. Dashboard rows never show the
     * delete button.
     */
    private boolean isDashboard;

    public EventsAdapter(Context context, ArrayList<Event> events, BaseFragment containerFragment) {
        this.context = context;
        this.events = events;
        this.containerFragment = containerFragment;
        isDashboard = containerFragment instanceof DashboardFragmentV2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.event_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Captured as final so both click listeners act on the event bound at this position.
        final Event event = events.get(position);
        holder.titleText.setText(event.getTitle());
        holder.dateText.setText(sdf.format(event.getBeginDate()));
        holder.descText.setText(event.getDesc());
        holder.deleteBtn.setVisibility(isDashboard ? View.GONE : View.VISIBLE);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                containerFragment.changeFragment(EventDetailFragment.getInstance(event), true);
            }
        });
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's event is deleted by its id, whatever rows moved or reloaded since
                // binding.
                showDeleteEventDialog(event);
            }
        });
    }

    private void showDeleteEventDialog(final Event event) {
        // Passed to DialogManager as the dialog's cancelable flag.
        boolean cancelable = false;
        DialogManager.getConfirmCancelDialogInstance(context, context.getString(R.string.delete_event), context.getString(R.string.are_you_sure_delete_event), context.getString(R.string.yes), context.getString(R.string.no), cancelable, new DialogManager.OnConfirmOrCancelListener() {
            @Override
            public void onConfirm() {
                deleteEvent(event);
            }

            @Override
            public void onCancel() {
            }
        }).show(containerFragment.getFragmentManager(), null);
    }

    /**
     * The row is deleted from the system calendar by its event id. The local list is reloaded
     * when the container is EventsFragment or DateCheckFragment.
     */
    private void deleteEvent(Event event) {
        // This is the Events table id, so the delete affects the whole event, including every
        // instance of a recurring one.
        long eventId = event.getId();
        ContentResolver contentResolver = context.getContentResolver();
        // For example, an id of 42 yields CalendarContract.Events.CONTENT_URI with "/42" appended.
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        contentResolver.delete(deleteUri, null, null);
        // Any other container, such as the dashboard, is not reloaded after a delete.
        if (containerFragment instanceof EventsFragment) {
            ((EventsFragment) containerFragment).getEvents();
        } else if (containerFragment instanceof DateCheckFragment) {
            ((DateCheckFragment) containerFragment).getEvents();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live size of the shared list, which the owning fragment mutates in place.
        return events.size();
    }

    /**
     * Looks up each row's views once, when the holder is created, for reuse across binds.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, descText, dateText;
        ImageView deleteBtn;
        LinearLayout container;

        public ViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.event_list_item_title_text);
            descText = (TextView) view.findViewById(R.id.event_list_item_desc_text);
            dateText = (TextView) view.findViewById(R.id.event_list_item_date_text);
            deleteBtn = (ImageView) view.findViewById(R.id.event_list_item_delete_btn);
            container = (LinearLayout) view.findViewById(R.id.event_list_item_container);
        }
    }
}
