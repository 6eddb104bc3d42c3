package com.ixrovio.date_check;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.events.CalendarTestBase;
import com.ixrovio.main.date_check.ConfirmEventFragment;
import com.ixrovio.main.date_check.CreateEventFromCheckFragment;
import com.ixrovio.main.date_check.DateCheckActivity;
import com.ixrovio.main.date_check.DateCheckFragment;
import com.ixrovio.main.date_check.LocationCheckFragment;
import com.ixrovio.util.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateCheckTest extends CalendarTestBase {

    /** Dashboard tab "date check" -> a day -> once the calendar is granted, that day's events. */
    @Test
    public void listsChosenDaysEventsOnceCalendarGranted() throws Exception {
        calendar.addEvent(accountCalendar, "Boiler", "אירוע - check", "Haifa", at(2, 16, 0), at(2, 17, 0));
        calendar.addEvent(accountCalendar, "Gutters", "פגישה - clean", "Acre", at(2, 9, 0), at(2, 10, 0));
        calendar.addEvent(accountCalendar, "Next day", "", "", at(3, 9, 0), at(3, 10, 0));
        MainActivity main = startSignedIn();
        FakeCalendarProvider.answerPermissionRequest(main, false);
        DateCheckActivity check = openDateCheck(main, at(2, 0, 0));
        assertEquals(4, shadowOf(check).getLastRequestedPermission().requestCode);

        FakeCalendarProvider.answerPermissionRequest(check, true);
        RecyclerView list = check.findViewById(R.id.fragment_date_check_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Gutters", "פגישה - clean", day(at(2, 9, 0)) + " 09:00"), rows(list).get(0));
        assertEquals("Boiler", rows(list).get(1).get(0));

        // Deleting from the day's list removes the row along with the event.
        list.getChildAt(1).findViewById(R.id.event_list_item_delete_btn).performClick();
        clickInDialog(check, check.getString(R.string.yes));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Gutters", rows(list).get(0).get(0));
        assertEquals(2, calendar.events().size());
    }

    /** The day runs from its midnight for 24 hours, on the account calendar; an empty day says so. */
    @Test
    public void dayListKeepsToTheChosenDay() throws Exception {
        calendar.addEvent(accountCalendar, "Late", "", "", at(2, 23, 30), at(2, 23, 50));
        calendar.addEvent(accountCalendar, "After midnight", "", "", at(3, 0, 30), at(3, 1, 0));
        calendar.addEvent(accountCalendar, "Day before", "", "", at(1, 22, 0), at(1, 23, 0));
        calendar.addEvent(calendar.addCalendar("Holidays"), "Holiday", "", "", at(2, 8, 0), at(2, 9, 0));
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        DateCheckActivity check = openDateCheck(main, at(2, 0, 0));
        RecyclerView list = check.findViewById(R.id.fragment_date_check_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Late", rows(list).get(0).get(0));

        DateCheckActivity empty = openDateCheck(main, at(5, 0, 0));
        waitFor(() -> empty.findViewById(R.id.fragment_date_check_no_events_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.fragment_date_check_recycler).getVisibility());
    }

    /** New meeting from the check -> travel time, cost and weather -> confirm -> in the calendar and the day's list. */
    @Test
    public void createsEventFromCheckThroughLocationCheck() throws Exception {
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        long start = at(3, 10, 0), end = at(3, 11, 30);
        DateCheckActivity check = openDateCheck(main, start);
        View form = openCreate(check, R.string.meeting);
        ((EditText) form.findViewById(R.id.fragment_create_event_from_check_address_edit)).setText("Haifa");
        form.findViewById(R.id.fragment_create_event_from_check_start_date_edit).performClick();
        pickTime(start);
        form.findViewById(R.id.fragment_create_event_from_check_end_date_edit).performClick();
        pickTime(end);
        form.findViewById(R.id.fragment_create_event_from_check_next_btn).performClick();

        waitFor(() -> top(check) instanceof LocationCheckFragment);
        View location = top(check).getView();
        waitFor(() -> !text(location, R.id.fragment_location_check_travel_time_text).isEmpty()
                && !text(location, R.id.fragment_location_check_weather_temp_text).isEmpty());
        JSONObject leg = legs("language=iw&origin=Tel Aviv&destination=Haifa&key=&arrival_time=" + start / 1000 + "&alternatives=true").get(0);
        assertEquals(leg.getJSONObject("duration").getString("text"), text(location, R.id.fragment_location_check_travel_time_text));
        assertEquals(cost(leg, 1.5, false), text(location, R.id.fragment_location_check_travel_cost_text));
        JSONObject weather = call("GET", "darksky/forecast/key/32.79,34.99," + start / 1000, null, "lang=he&units=si&exclude=minutely,alerts,flags");
        assertEquals((int) weather.getJSONObject("currently").getDouble("temperature") + "°", text(location, R.id.fragment_location_check_weather_temp_text));
        ((EditText) location.findViewById(R.id.fragment_location_check_name_edit)).setText("Gutter job");
        ((EditText) location.findViewById(R.id.fragment_location_check_desc_edit)).setText("Clean the gutters");
        location.findViewById(R.id.fragment_location_check_next_btn).performClick();

        waitFor(() -> top(check) instanceof ConfirmEventFragment);
        View confirm = top(check).getView();
        SimpleDateFormat presentable = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        assertEquals(Arrays.asList("Gutter job", "פגישה - Clean the gutters", "Haifa", presentable.format(new Date(start)), presentable.format(new Date(end))),
                Arrays.asList(text(confirm, R.id.fragment_confirm_event_title_text), text(confirm, R.id.fragment_confirm_event_desc_text),
                        text(confirm, R.id.fragment_confirm_event_address_text), text(confirm, R.id.fragment_confirm_event_start_date_text),
                        text(confirm, R.id.fragment_confirm_event_end_date_text)));
        confirm.findViewById(R.id.fragment_confirm_event_save_btn).performClick();
        waitFor(() -> String.valueOf(dialogText(check)).contains(check.getString(R.string.save_to_calendar_successfully)));
        clickInDialog(check, check.getString(R.string.close));
        assertTrue(check.isFinishing());
        ContentValues row = calendar.events().get(0);
        assertEquals(Arrays.asList(accountCalendar, "Gutter job", "פגישה - Clean the gutters", "Haifa", start, end),
                Arrays.asList(row.getAsLong("calendar_id"), row.getAsString("title"), row.getAsString("description"),
                        row.getAsString("eventLocation"), row.getAsLong("dtstart"), row.getAsLong("dtend")));

        DateCheckActivity again = openDateCheck(main, start);
        RecyclerView list = again.findViewById(R.id.fragment_date_check_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Gutter job", rows(list).get(0).get(0));
    }

    /** The check's forms: address, start and end needed, in order; "other" is an event; cost both ways; no weather for an unknown place. */
    @Test
    public void checkFormsAndBothWaysCost() throws Exception {
        FakeCalendarProvider.grantPermissions();
        calculateBothWays();
        MainActivity main = startSignedIn();
        DateCheckActivity check = openDateCheck(main, at(4, 0, 0));
        View form = openCreate(check, R.string.other);
        EditText address = form.findViewById(R.id.fragment_create_event_from_check_address_edit);
        EditText start = form.findViewById(R.id.fragment_create_event_from_check_start_date_edit);
        EditText end = form.findViewById(R.id.fragment_create_event_from_check_end_date_edit);
        View next = form.findViewById(R.id.fragment_create_event_from_check_next_btn);
        next.performClick();
        assertEquals(check.getString(R.string.cant_leave_that_empty), address.getError());
        address.setText("Atlantis");
        next.performClick();
        assertEquals(check.getString(R.string.cant_leave_that_empty), start.getError());
        start.performClick();
        pickTime(at(4, 11, 0));
        next.performClick();
        assertEquals(check.getString(R.string.cant_leave_that_empty), end.getError());
        end.performClick();
        pickTime(at(4, 10, 0));
        assertTrue(dialogText(check).contains(check.getString(R.string.end_date_cant_be_before_start_date)));
        clickInDialog(check, check.getString(R.string.close));
        end.performClick();
        pickTime(at(4, 12, 0));
        start.performClick();
        pickTime(at(4, 13, 0));
        assertTrue(dialogText(check).contains(check.getString(R.string.start_date_cant_be_after_end_date)));
        clickInDialog(check, check.getString(R.string.close));
        assertEquals("11:00", start.getText().toString());
        next.performClick();

        waitFor(() -> top(check) instanceof LocationCheckFragment);
        View location = top(check).getView();
        waitFor(() -> !text(location, R.id.fragment_location_check_travel_cost_text).isEmpty());
        JSONObject leg = legs("origin=Tel Aviv&destination=Atlantis&arrival_time=" + at(4, 11, 0) / 1000).get(0);
        assertEquals(cost(leg, 1.5, true), text(location, R.id.fragment_location_check_travel_cost_text));
        assertEquals(View.GONE, location.findViewById(R.id.fragment_location_check_weather_container).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.fragment_location_check_progress_bar).getVisibility());
        EditText name = location.findViewById(R.id.fragment_location_check_name_edit), desc = location.findViewById(R.id.fragment_location_check_desc_edit);
        View locationNext = location.findViewById(R.id.fragment_location_check_next_btn);
        locationNext.performClick();
        assertEquals(check.getString(R.string.cant_leave_that_empty), name.getError());
        name.setText("Roof");
        locationNext.performClick();
        assertEquals(check.getString(R.string.cant_leave_that_empty), desc.getError());
        desc.setText("Tiles");
        locationNext.performClick();
        waitFor(() -> top(check) instanceof ConfirmEventFragment);
        assertEquals("אירוע - Tiles", text(top(check).getView(), R.id.fragment_confirm_event_desc_text));
    }

    /** Without a home address the weather alone ends the loading; a calendar that inserts nothing gets a failure, not a crash. */
    @Test
    public void locationCheckWithoutAddressAndFailedSave() throws Exception {
        Robolectric.setupContentProvider(FakeCalendarProvider.Refusing.class, FakeCalendarProvider.AUTHORITY).addCalendar("Holidays");
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        User.getCurrentUser().setAddress("");
        long start = at(3, 10, 0);
        DateCheckActivity check = openDateCheck(main, start);
        View form = openCreate(check, R.string.meeting);
        ((EditText) form.findViewById(R.id.fragment_create_event_from_check_address_edit)).setText("Haifa");
        form.findViewById(R.id.fragment_create_event_from_check_start_date_edit).performClick();
        pickTime(start);
        form.findViewById(R.id.fragment_create_event_from_check_end_date_edit).performClick();
        pickTime(at(3, 11, 0));
        form.findViewById(R.id.fragment_create_event_from_check_next_btn).performClick();
        waitFor(() -> top(check) instanceof LocationCheckFragment);
        View location = top(check).getView();
        waitFor(() -> !text(location, R.id.fragment_location_check_weather_temp_text).isEmpty());
        waitForRequests();
        assertEquals(View.GONE, location.findViewById(R.id.fragment_location_check_progress_bar).getVisibility());
        assertEquals("", text(location, R.id.fragment_location_check_travel_time_text));

        ((EditText) location.findViewById(R.id.fragment_location_check_name_edit)).setText("Quote");
        ((EditText) location.findViewById(R.id.fragment_location_check_desc_edit)).setText("Kitchen");
        location.findViewById(R.id.fragment_location_check_next_btn).performClick();
        waitFor(() -> top(check) instanceof ConfirmEventFragment);
        top(check).getView().findViewById(R.id.fragment_confirm_event_save_btn).performClick();
        waitFor(() -> String.valueOf(dialogText(check)).contains(check.getString(R.string.there_problem_try_again_later)));
        clickInDialog(check, check.getString(R.string.close));
        assertTrue(top(check) instanceof ConfirmEventFragment);
        assertFalse(check.isFinishing());
        assertEquals(View.GONE, top(check).getView().findViewById(R.id.fragment_confirm_event_progress_bar).getVisibility());
    }

    /** Taps the dashboard's date check tab briefly, picks the day of time and opens the check it starts. */
    static DateCheckActivity openDateCheck(MainActivity main, long time) {
        TabLayout tabs = main.findViewById(R.id.fragment_dashboard_v2_tab_layout);
        View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(2);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
        pickDateTime(time, false);
        Intent next = nextStarted(main);
        assertEquals(DateCheckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)), next.getStringExtra(DateCheckActivity.DATE));
        DateCheckActivity check = Robolectric.buildActivity(DateCheckActivity.class, next).setup().get();
        waitFor(() -> top(check) instanceof DateCheckFragment);
        return check;
    }

    static View openCreate(DateCheckActivity check, int kind) {
        check.findViewById(R.id.fragment_date_check_create_new_event_btn).performClick();
        clickInDialog(check, check.getString(kind));
        waitFor(() -> top(check) instanceof CreateEventFromCheckFragment);
        return top(check).getView();
    }

    static Fragment top(DateCheckActivity check) {
        return fragmentIn(check, R.id.activity_date_check_frame_layout);
    }
}
