package com.ixrovio.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.FakeContactsProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.date_check.DateCheckActivity;
import com.ixrovio.main.distance_measure.fragments.DistanceMeasureFragment;
import com.ixrovio.main.events.EventsFragment;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.main.suppliers.fragments.SuppliersFragment;
import com.ixrovio.main.weather.WeatherFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends MainScreenSupport {

    static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

    static View tab(View dashboard, int position) {
        return ((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.fragment_dashboard_v2_tab_layout)).getChildAt(0)).getChildAt(position);
    }

    static View back(MainActivity main) {
        main.onBackPressed();
        return waitTop(main, DashboardFragmentV2.class).getView();
    }

    /** A signed-in account whose business card is done, with one gallery of its own. */
    static String cardDone() throws Exception {
        String email = signIn();
        call("POST", "api/profile/settings", token(), "stageName=Dana Sound&");
        call("POST", "api/galleries", token(), "name=Weddings&");
        return email;
    }

    static JSONObject lastShare(String email) throws Exception {
        List<JSONObject> shares = stored(email, "shares");
        return shares.get(shares.size() - 1);
    }

    @Test
    public void dashboardShowsTodayMessagesEventsAndWeather() throws Exception {
        Places.known.put("Tel Aviv", WeatherTest.TEL_AVIV);
        FakeCalendarProvider calendar = FakeCalendarProvider.install();
        long work = calendar.addCalendar("dana@example.com"), now = System.currentTimeMillis();
        calendar.addEvent(work, "Rehearsal", "Band", "Haifa", now + 2 * DAY, now + 2 * DAY + HOUR);
        calendar.addEvent(work, "Wedding gig", "Sound check", "Tel Aviv", now + DAY, now + DAY + 3 * HOUR);
        calendar.addEvent(work, "Festival", "", "Eilat", now + 40 * DAY, now + 41 * DAY);
        MainActivity main = startSignedIn();
        // At first start the dashboard asks for the calendar and reads its events once granted.
        FakeCalendarProvider.answerPermissionRequest(main, true);
        View v = top(main).getView();
        assertEquals(new SimpleDateFormat("dd/MM/yy").format(new Date()), text(v, R.id.fragment_dashboard_v2_date_text));
        waitFor(() -> v.findViewById(R.id.fragment_dashboard_v2_unread_messages_container).getVisibility() == View.VISIBLE);
        assertEquals("יש לך 2 הודעות חדשות", text(v, R.id.fragment_dashboard_v2_unread_messages_text));
        RecyclerView messages = v.findViewById(R.id.fragment_dashboard_v2_messages_recycler);
        RecyclerView events = v.findViewById(R.id.fragment_dashboard_v2_events_recycler);
        waitFor(() -> messages.getAdapter().getItemCount() == 2 && events.getAdapter().getItemCount() == 2);
        assertEquals("Tip: galleries", text(row(messages, 0), R.id.message_list_item_subject_text));
        assertEquals("Wedding gig", text(row(events, 0), R.id.event_list_item_title_text));
        assertEquals("Rehearsal", text(row(events, 1), R.id.event_list_item_title_text));
        waitFor(() -> !text(v, R.id.fragment_dashboard_v2_weather_text).isEmpty());
        WeatherTest.assertDegrees(forecast(WeatherTest.TEL_AVIV).getJSONObject("currently").getDouble("temperature"),
                text(v, R.id.fragment_dashboard_v2_weather_text));
        assertNotNull(((ImageView) v.findViewById(R.id.fragment_dashboard_v2_weather_icon)).getDrawable());

        v.findViewById(R.id.fragment_dashboard_v2_unread_messages_view_btn).performClick();
        waitTop(main, MessagesFragment.class);
        back(main).findViewById(R.id.fragment_dashboard_v2_all_messages_btn).performClick();
        waitTop(main, MessagesFragment.class);
        back(main).findViewById(R.id.fragment_dashboard_v2_events_btn).performClick();
        waitTop(main, EventsFragment.class);
        back(main).findViewById(R.id.fragment_dashboard_v2_weather_container).performClick();
        waitTop(main, WeatherFragment.class);
    }

    @Test
    public void tabsOpenSuppliersDistanceDateCheckAndShareALink() throws Exception {
        String email = cardDone();
        MainActivity main = open();
        View v = top(main).getView();
        tab(v, 0).performClick();
        waitTop(main, SuppliersFragment.class);
        tab(back(main), 1).performClick();
        waitTop(main, DistanceMeasureFragment.class);
        v = back(main);

        long t = SystemClock.uptimeMillis();
        tab(v, 2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab(v, 2).dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent check = started(main, i -> i.getComponent() != null && i.getComponent().getClassName().equals(DateCheckActivity.class.getName()));
        assertEquals("05/05/2027", check.getStringExtra("date"));

        tab(v, 4).performClick();
        tap(dialog(main), s(R.string.share));
        tap(dialog(main), s(R.string.business_card), "Weddings", s(R.string.confirm));
        Intent share = started(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        JSONObject stored = lastShare(email);
        assertEquals("http://localhost:8765/share/" + stored.getString("code"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("0", stored.getString("phone"));
        assertTrue(stored.getBoolean("displayCard"));
        assertEquals(1, stored.getJSONArray("galleries").length());
    }

    /** Send by the system: to a typed number (not left empty), a picked customer or business contact; the SMS is confirmed. */
    @Test
    public void sendInfoGoesToAPhoneACustomerOrABusinessContact() throws Exception {
        String email = cardDone();
        call("POST", "api/customers", token(), "name=Ruth Katz&phone1=0541234567&email=&type=&country=&city=Haifa&address=&");
        call("POST", "api/bizRelations", token(), "name=Moshe Sound&phone=0529876543&email=&desc=Sound&");
        MainActivity main = open();
        View v = top(main).getView();

        tab(v, 4).performClick();
        tap(dialog(main), s(R.string.send_by_system));
        tap(dialog(main), s(R.string.to_phone_number));
        View phoneDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText phone = phoneDialog.findViewById(R.id.dialog_send_info_to_phone_edit);
        phoneDialog.findViewById(R.id.dialog_send_info_to_phone_send_btn).performClick();
        assertEquals(s(R.string.cant_leave_that_empty), String.valueOf(phone.getError()));
        phone.setText("0501112222");
        phoneDialog.findViewById(R.id.dialog_send_info_to_phone_send_btn).performClick();
        tap(dialog(main), s(R.string.business_card), s(R.string.confirm));
        assertNotNull(findText(view(dialog(main)), s(R.string.info) + " " + s(R.string.send_successfully)));
        tap(dialog(main), s(R.string.close));
        assertEquals("0501112222", lastShare(email).getString("phone"));

        Object[][] targets = {{R.string.to_customer, CustomersFragment.class, "Ruth Katz", "0541234567"},
                {R.string.to_business_contact, BusinessContactsFragment.class, "Moshe Sound", "0529876543"}};
        for (Object[] target : targets) {
            tab(v, 4).performClick();
            tap(dialog(main), s(R.string.send_by_system));
            tap(dialog(main), s((int) target[0]));
            View list = ((android.support.v4.app.Fragment) waitTop(main, (Class<?>) target[1])).getView();
            waitFor(() -> findText(list, (String) target[2]) != null);
            tap(list, (String) target[2]);
            waitTop(main, DashboardFragmentV2.class);
            tap(dialog(main), "Weddings", s(R.string.confirm));
            assertNotNull(findText(view(dialog(main)), s(R.string.info) + " " + s(R.string.send_successfully)));
            tap(dialog(main), s(R.string.close));
            assertEquals(target[3], lastShare(email).getString("phone"));
        }
    }

    @Test
    public void sendInfoAsksToFinishTheBusinessCardFirst() throws Exception {
        MainActivity main = startSignedIn();
        tab(top(main).getView(), 4).performClick();
        tap(dialog(main), s(R.string.edit_business_card));
        waitTop(main, EditBusinessCardFragment.class);
    }

    /** A reload's messages reach the list on the main thread, where the list reads them. */
    @Test
    public void reloadedMessagesChangeTheListOnTheMainThread() throws Exception {
        String email = signIn();
        MainActivity main = open();
        View v = top(main).getView();
        RecyclerView messages = v.findViewById(R.id.fragment_dashboard_v2_messages_recycler);
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        v.findViewById(R.id.fragment_dashboard_v2_all_messages_btn).performClick();
        waitTop(main, MessagesFragment.class);
        waitForRequests();
        List<JSONObject> stored = stored(email, "messages");
        stored.add(new JSONObject(stored.get(0).toString()).put("id", 999));
        main.onBackPressed();
        requestsDone();
        // The reply is in, but the main thread has not run yet: the list is still what the adapter was told.
        assertEquals(2, messages.getAdapter().getItemCount());
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
    }

    @Test
    public void phoneNumberComesFromAPickedContact() throws Exception {
        String email = cardDone();
        Uri yael = FakeContactsProvider.install().add("Yael Mizrahi", "+972 52-765-4321");
        MainActivity main = open();
        tab(top(main).getView(), 4).performClick();
        tap(dialog(main), s(R.string.send_by_system));
        tap(dialog(main), s(R.string.to_phone_number));
        View phoneDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        phoneDialog.findViewById(R.id.dialog_send_info_to_phone_contacts_btn).performClick();
        Intent pick = started(main, i -> Intent.ACTION_PICK.equals(i.getAction()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(yael));
        assertEquals("0527654321", text(phoneDialog, R.id.dialog_send_info_to_phone_edit));
        phoneDialog.findViewById(R.id.dialog_send_info_to_phone_send_btn).performClick();
        tap(dialog(main), s(R.string.business_card), s(R.string.confirm));
        assertNotNull(findText(view(dialog(main)), s(R.string.info) + " " + s(R.string.send_successfully)));
        assertEquals("0527654321", lastShare(email).getString("phone"));
    }
}
