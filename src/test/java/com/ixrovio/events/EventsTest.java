package com.ixrovio.events;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.events.EventDetailFragment;
import com.ixrovio.main.events.EventsFragment;
import com.ixrovio.main.profile.fragments.CreateEventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends CalendarTestBase {

    /** Dashboard -> events asks for the calendar and, once granted, lists the next 30 days. */
    @Test
    public void listsNextThirtyDaysOnceCalendarGranted() throws Exception {
        calendar.addEvent(accountCalendar, "Plumbing job", "אירוע - fix the sink", "Haifa", at(1, 10, 0), at(1, 12, 0));
        MainActivity main = startSignedIn();
        FakeCalendarProvider.answerPermissionRequest(main, false);
        EventsFragment events = openEvents(main);
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(0, list(events).getAdapter().getItemCount());

        FakeCalendarProvider.answerPermissionRequest(main, true);
        waitFor(() -> list(events).getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Plumbing job", "אירוע - fix the sink", day(at(1, 10, 0)) + " 10:00"), rows(list(events)).get(0));
    }

    /** The list: the account ("@") calendar only, from now to 30 days on, by start. */
    @Test
    public void listKeepsToAccountCalendarAndThirtyDays() throws Exception {
        long local = calendar.addCalendar("Holidays");
        calendar.addEvent(local, "Holiday", "", "", at(1, 0, 0), at(1, 23, 0));
        calendar.addEvent(accountCalendar, "Late", "", "", at(29, 9, 0), at(29, 10, 0));
        calendar.addEvent(accountCalendar, "Too far", "", "", at(31, 9, 0), at(31, 10, 0));
        calendar.addEvent(accountCalendar, "Yesterday", "", "", at(-1, 9, 0), at(-1, 10, 0));
        calendar.addEvent(accountCalendar, "Soon", null, null, at(2, 9, 0), at(2, 10, 0));
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        EventsFragment events = openEvents(main);
        waitFor(() -> list(events).getAdapter().getItemCount() == 2);
        List<List<String>> rows = rows(list(events));
        assertEquals("Soon", rows.get(0).get(0));
        assertEquals("Late", rows.get(1).get(0));
    }

    /** Events -> new -> meeting, filled in and saved to the phone's calendar; the list shows it. */
    @Test
    public void createsMeetingInPhoneCalendar() throws Exception {
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        EventsFragment events = openEvents(main);
        CreateEventFragment form = openCreate(main, R.string.meeting);
        View v = form.getView();
        type(v, R.id.fragment_create_event_name_edit, "Kitchen quote");
        type(v, R.id.fragment_create_event_description_edit, "Measure the walls");
        v.findViewById(R.id.fragment_create_event_location_button).performClick();
        clickInDialog(main, main.getString(R.string.address));
        type(v, R.id.fragment_create_event_address_edit, "Herzl 5, Haifa");
        v.findViewById(R.id.fragment_create_event_start_date_edit).performClick();
        pickDateTime(at(1, 9, 0), true);
        v.findViewById(R.id.fragment_create_event_end_date_edit).performClick();
        pickDateTime(at(1, 10, 30), true);
        v.findViewById(R.id.fragment_create_event_save_btn).performClick();

        waitFor(() -> String.valueOf(dialogText(main)).contains(main.getString(R.string.save_to_calendar_successfully)));
        clickInDialog(main, main.getString(R.string.close));
        waitFor(() -> top(main) == events && list(events).getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Kitchen quote", "פגישה - Measure the walls", day(at(1, 9, 0)) + " 09:00"), rows(list(events)).get(0));
        ContentValues row = calendar.events().get(0);
        assertEquals(accountCalendar, (long) row.getAsLong("calendar_id"));
        assertEquals("Herzl 5, Haifa", row.getAsString("eventLocation"));
        assertEquals(at(1, 10, 30), (long) row.getAsLong("dtend"));
    }

    /** The form's checks: name, description, start and end are needed; no past times; end not before start. */
    @Test
    public void createFormChecksFieldsAndTimes() throws Exception {
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        openEvents(main);
        View v = openCreate(main, R.string.other).getView();
        EditText name = v.findViewById(R.id.fragment_create_event_name_edit), desc = v.findViewById(R.id.fragment_create_event_description_edit);
        EditText start = v.findViewById(R.id.fragment_create_event_start_date_edit);
        View save = v.findViewById(R.id.fragment_create_event_save_btn);
        save.performClick();
        assertEquals(main.getString(R.string.cant_leave_that_empty), name.getError());
        name.setText("Roof");
        save.performClick();
        assertEquals(main.getString(R.string.cant_leave_that_empty), desc.getError());
        desc.setText("Tiles");
        save.performClick();
        assertEquals(main.getString(R.string.cant_leave_that_empty), start.getError());

        start.performClick();
        pickDateTime(at(-1, 9, 0), true);
        assertTrue(dialogText(main).contains(main.getString(R.string.cant_choose_past_date)));
        clickInDialog(main, main.getString(R.string.close));
        start.performClick();
        pickDateTime(at(1, 11, 0), true);
        v.findViewById(R.id.fragment_create_event_end_date_edit).performClick();
        pickDateTime(at(1, 10, 0), true);
        assertTrue(dialogText(main).contains(main.getString(R.string.end_date_cant_be_before_start_date)));
        clickInDialog(main, main.getString(R.string.close));
        save.performClick();
        assertEquals(main.getString(R.string.cant_leave_that_empty), ((EditText) v.findViewById(R.id.fragment_create_event_end_date_edit)).getError());
        assertTrue(calendar.events().isEmpty());
    }

    /** The form asks for the calendar with code 2; the grant reaches the list behind it. */
    @Test
    public void createFormPermissionGrantReloadsList() throws Exception {
        calendar.addEvent(accountCalendar, "Plumbing job", "אירוע - fix the sink", "Haifa", at(1, 10, 0), at(1, 12, 0));
        MainActivity main = startSignedIn();
        FakeCalendarProvider.answerPermissionRequest(main, false);
        EventsFragment events = openEvents(main);
        FakeCalendarProvider.answerPermissionRequest(main, false);
        CreateEventFragment form = openCreate(main, R.string.event);
        clickInDialog(main, main.getString(R.string.request_permission));
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);

        // the system dialog pauses the screen while the user answers
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        FakeCalendarProvider.answerPermissionRequest(main, true);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> true);
        assertNull(((EditText) form.getView().findViewById(R.id.fragment_create_event_name_edit)).getError());
        main.onBackPressed();
        waitFor(() -> top(main) == events && list(events).getAdapter().getItemCount() == 1);
        assertEquals("Plumbing job", rows(list(events)).get(0).get(0));
    }

    /** A tapped event shows its details; edit renames it (kind kept) or adds a description; delete removes it. */
    @Test
    public void viewsEditsAndDeletesEvent() throws Exception {
        long id = calendar.addEvent(accountCalendar, "Boiler service", "פגישה - Yearly check", "Herzl 5, Haifa", at(2, 14, 0), at(2, 15, 0));
        calendar.addEvent(accountCalendar, "Roof check", "", "Acre", at(3, 9, 0), at(3, 10, 0));
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        EventsFragment events = openEvents(main);
        waitFor(() -> list(events).getAdapter().getItemCount() == 2);
        rows(list(events));
        list(events).getChildAt(0).performClick();
        waitFor(() -> top(main) instanceof EventDetailFragment);
        View detail = top(main).getView();
        assertEquals("Boiler service", main.getSupportActionBar().getTitle());
        assertEquals("פגישה - Yearly check", text(detail, R.id.fragment_event_detail_description_text));
        SimpleDateFormat presentable = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        assertEquals(presentable.format(new Date(at(2, 14, 0))), text(detail, R.id.fragment_event_detail_start_date_text));
        assertEquals(presentable.format(new Date(at(2, 15, 0))), text(detail, R.id.fragment_event_detail_end_date_text));

        detail.findViewById(R.id.fragment_event_detail_edit_btn).performClick();
        waitFor(() -> top(main) instanceof CreateEventFragment);
        View form = top(main).getView();
        assertEquals("Yearly check", text(form, R.id.fragment_create_event_description_edit));
        assertEquals("Herzl 5, Haifa", text(form, R.id.fragment_create_event_address_edit));
        type(form, R.id.fragment_create_event_name_edit, "Boiler repair");
        form.findViewById(R.id.fragment_create_event_save_btn).performClick();
        waitFor(() -> String.valueOf(dialogText(main)).contains(main.getString(R.string.updated_to_calendar_successfully)));
        clickInDialog(main, main.getString(R.string.close));
        waitFor(() -> top(main) instanceof EventDetailFragment && "Boiler repair".equals(String.valueOf(((Toolbar) detail.findViewById(R.id.toolbar)).getTitle())));
        ContentValues row = calendar.events().get(0);
        assertEquals("Boiler repair", row.getAsString("title"));
        assertEquals("פגישה - Yearly check", row.getAsString("description"));
        assertEquals("פגישה - Yearly check", text(detail, R.id.fragment_event_detail_description_text));

        main.onBackPressed();
        waitFor(() -> top(main) == events);
        assertEquals("Boiler repair", rows(list(events)).get(0).get(0));

        // A description added by an edit shows on the detail, where none showed before.
        list(events).getChildAt(1).performClick();
        waitFor(() -> top(main) instanceof EventDetailFragment && top(main).getView() != detail);
        View roof = top(main).getView();
        assertEquals(View.GONE, roof.findViewById(R.id.fragment_event_detail_description_text).getVisibility());
        roof.findViewById(R.id.fragment_event_detail_edit_btn).performClick();
        waitFor(() -> top(main) instanceof CreateEventFragment);
        type(top(main).getView(), R.id.fragment_create_event_description_edit, "Loose tiles");
        top(main).getView().findViewById(R.id.fragment_create_event_save_btn).performClick();
        clickInDialog(main, main.getString(R.string.close));
        waitFor(() -> top(main) instanceof EventDetailFragment);
        assertEquals(View.VISIBLE, roof.findViewById(R.id.fragment_event_detail_description_text).getVisibility());
        assertTrue(text(roof, R.id.fragment_event_detail_description_text).endsWith("Loose tiles"));
        main.onBackPressed();
        waitFor(() -> top(main) == events);

        for (int left = 1; left >= 0; left--) {
            list(events).getChildAt(0).findViewById(R.id.event_list_item_delete_btn).performClick();
            clickInDialog(main, main.getString(R.string.yes));
            int count = left;
            waitFor(() -> list(events).getAdapter().getItemCount() == count);
        }
        assertTrue(calendar.events().isEmpty());
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.fragment_events_no_events_container).getVisibility());
    }

    static EventsFragment openEvents(MainActivity main) {
        main.findViewById(R.id.fragment_dashboard_v2_events_btn).performClick();
        waitFor(() -> top(main) instanceof EventsFragment);
        return (EventsFragment) top(main);
    }

    static CreateEventFragment openCreate(MainActivity main, int kind) {
        main.findViewById(R.id.fragment_events_create_new_event_btn).performClick();
        clickInDialog(main, main.getString(kind));
        waitFor(() -> top(main) instanceof CreateEventFragment);
        return (CreateEventFragment) top(main);
    }

    static Fragment top(MainActivity main) {
        return fragmentIn(main, R.id.activity_main_frame_layout);
    }

    static RecyclerView list(EventsFragment events) {
        return events.getView().findViewById(R.id.fragment_events_recycler);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A row tapped while the list reloads after a delete deletes its own event. */
    @Test
    public void deletesTappedEventWhileListReloads() throws Exception {
        calendar.addEvent(accountCalendar, "Roof", "", "", at(1, 9, 0), at(1, 10, 0));
        calendar.addEvent(accountCalendar, "Boiler", "", "", at(2, 9, 0), at(2, 10, 0));
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        EventsFragment events = openEvents(main);
        waitFor(() -> list(events).getAdapter().getItemCount() == 2);
        rows(list(events));
        View boiler = list(events).getChildAt(1).findViewById(R.id.event_list_item_delete_btn);
        list(events).getChildAt(0).findViewById(R.id.event_list_item_delete_btn).performClick();
        clickInDialog(main, main.getString(R.string.yes));
        waitFor(() -> list(events).getAdapter().getItemCount() == 1);
        boiler.performClick();
        clickInDialog(main, main.getString(R.string.yes));
        waitFor(() -> list(events).getAdapter().getItemCount() == 0);
        assertTrue(calendar.events().isEmpty());
    }

    /** A phone with no account calendar refuses the new event: the form stays, its progress ends, the user is told. */
    @Test
    public void eventRefusedByThePhoneCalendarKeepsTheFormAndSaysSo() throws Exception {
        FakeCalendarProvider refusing = Robolectric.setupContentProvider(FakeCalendarProvider.Refusing.class, FakeCalendarProvider.AUTHORITY);
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        openEvents(main);
        CreateEventFragment form = openCreate(main, R.string.event);
        View v = form.getView();
        type(v, R.id.fragment_create_event_name_edit, "Roof");
        type(v, R.id.fragment_create_event_description_edit, "Tiles");
        v.findViewById(R.id.fragment_create_event_start_date_edit).performClick();
        pickDateTime(at(1, 9, 0), true);
        v.findViewById(R.id.fragment_create_event_end_date_edit).performClick();
        pickDateTime(at(1, 10, 0), true);
        v.findViewById(R.id.fragment_create_event_save_btn).performClick();
        waitFor(() -> v.findViewById(R.id.fragment_create_event_progress_bar).getVisibility() == View.GONE
                && findText(main.getWindow().getDecorView(), "אירעה תקלה, אנא נסה שנית") != null);
        assertEquals(form, top(main));
        assertTrue(refusing.events().isEmpty());
    }

    /** A calendar grant that comes while an event is edited saves the edit; no second event is made. */
    @Test
    public void grantWhileEditingUpdatesTheEvent() throws Exception {
        calendar.addEvent(accountCalendar, "Boiler service", "פגישה - Yearly check", "Haifa", at(2, 14, 0), at(2, 15, 0));
        FakeCalendarProvider.grantPermissions();
        MainActivity main = startSignedIn();
        EventsFragment events = openEvents(main);
        waitFor(() -> list(events).getAdapter().getItemCount() == 1);
        rows(list(events));
        list(events).getChildAt(0).performClick();
        waitFor(() -> top(main) instanceof EventDetailFragment);
        top(main).getView().findViewById(R.id.fragment_event_detail_edit_btn).performClick();
        waitFor(() -> top(main) instanceof CreateEventFragment);
        type(top(main).getView(), R.id.fragment_create_event_name_edit, "Boiler repair");
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> String.valueOf(dialogText(main)).contains(main.getString(R.string.updated_to_calendar_successfully)));
        assertEquals(1, calendar.events().size());
        assertEquals("Boiler repair", calendar.events().get(0).getAsString("title"));
    }
}
