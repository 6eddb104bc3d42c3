package com.ixrovio.profile;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.profile.fragments.MessageDetailFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ProfileTestSupport {

    static boolean bold(View row) {
        return ((TextView) row.findViewById(R.id.message_list_item_subject_text)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    @Test
    public void messageOnceReadNoLongerCountsAsUnread() throws Exception {
        MainActivity main = startSignedIn();
        View dashboard = top(main).getView();
        waitFor(() -> dashboard.findViewById(R.id.fragment_dashboard_v2_unread_messages_container).getVisibility() == View.VISIBLE);
        assertTrue(text(dashboard, R.id.fragment_dashboard_v2_unread_messages_text).contains("2"));
        dashboard.findViewById(R.id.fragment_dashboard_v2_unread_messages_view_btn).performClick();
        RecyclerView list = waitForTop(main, MessagesFragment.class).getView().findViewById(R.id.fragment_messages_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View welcome = rows(list).get(0);
        assertEquals("Welcome", text(welcome, R.id.message_list_item_subject_text));
        assertTrue(bold(welcome) && bold(rows(list).get(1)));

        welcome.performClick();
        View detail = waitForTop(main, MessageDetailFragment.class).getView();
        waitFor(() -> text(detail, R.id.fragment_message_details_title_text).equals("Welcome"));
        assertTrue(text(detail, R.id.fragment_message_details_content_text).startsWith("Welcome aboard!"));
        assertEquals("035550000", text(detail, R.id.fragment_message_details_phone_text));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fragment_message_detail_email_container).getVisibility());
        assertEquals(main.getString(R.string.message_from) + " Support", String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals(1, Profile.getCurrentProfile().getNumberOfUnreadMessages());
        assertEquals("1", text(main.findViewById(android.R.id.content), R.id.fragment_drawer_unread_messages_number_text));
        assertFalse(new JSONArray(get("api/messages?")).getJSONObject(0).getString("readAt").isEmpty());

        main.onBackPressed();
        waitForTop(main, MessagesFragment.class);
        assertFalse(bold(rows(list).get(0)));
        assertTrue(bold(rows(list).get(1)));
        main.onBackPressed();
        waitForTop(main, DashboardFragmentV2.class);
        waitFor(() -> text(dashboard, R.id.fragment_dashboard_v2_unread_messages_text).contains("1"));

        // The other one, opened from the dashboard's latest messages: the drawer's count follows,
        // its badge hides at 0 and shows again once a message is unread.
        TextView badge = main.findViewById(R.id.fragment_drawer_unread_messages_number_text);
        for (View row : rows(dashboard.findViewById(R.id.fragment_dashboard_v2_messages_recycler)))
            if (text(row, R.id.message_list_item_subject_text).equals("Tip: galleries"))
                row.performClick();
        View tip = waitForTop(main, MessageDetailFragment.class).getView();
        waitFor(() -> text(tip, R.id.fragment_message_details_title_text).equals("Tip: galleries"));
        main.onBackPressed();
        waitForTop(main, DashboardFragmentV2.class);
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        assertEquals(0, Profile.getCurrentProfile().getNumberOfUnreadMessages());
        JSONObject message = new JSONObject(new JSONArray(get("api/messages?")).getJSONObject(0).toString());
        stored(User.getCurrentUser().getEmail(), "messages").add(message.put("id", 99999).put("readAt", ""));
        dashboard.findViewById(R.id.fragment_dashboard_v2_all_messages_btn).performClick();
        waitForTop(main, MessagesFragment.class);
        main.onBackPressed();
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
    }

    @Test
    public void readStateComesFromTheServerAndADeletedMessageIsGone() throws Exception {
        MainActivity main = startWith(token -> call("GET", "api/messages/" + new JSONArray(get("api/messages?")).getJSONObject(1).getInt("id"), token, ""));
        assertEquals(1, Profile.getCurrentProfile().getNumberOfUnreadMessages());
        click(main, R.id.fragment_drawer_messages_btn);
        RecyclerView list = waitForTop(main, MessagesFragment.class).getView().findViewById(R.id.fragment_messages_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(bold(rows(list).get(0)));
        assertFalse(bold(rows(list).get(1)));

        rows(list).get(0).findViewById(R.id.message_list_item_delete_btn).performClick();
        answer(main, null, main.getString(R.string.no));
        assertEquals(2, list.getAdapter().getItemCount());
        rows(list).get(0).findViewById(R.id.message_list_item_delete_btn).performClick();
        answer(main, null, main.getString(R.string.yes));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Tip: galleries", text(rows(list).get(0), R.id.message_list_item_subject_text));
        JSONArray left = new JSONArray(get("api/messages?"));
        assertEquals(1, left.length());
        assertEquals("Tip: galleries", left.getJSONObject(0).getString("subject"));
    }

    @Test
    public void messagesFillOnTheMainThreadAndQuickDeletesRemoveTheirOwn() throws Exception {
        MainActivity main = startSignedIn();
        // The answer is in before the main thread runs: the list keeps what it showed till then.
        main.findViewById(R.id.fragment_drawer_messages_btn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = top(main).getView().findViewById(R.id.fragment_messages_recycler);
        requestsDone();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The second delete is pressed before the first one's answer is handled.
        List<View> shown = rows(list);
        shown.get(0).findViewById(R.id.message_list_item_delete_btn).performClick();
        press(main, main.getString(R.string.yes));
        shown.get(1).findViewById(R.id.message_list_item_delete_btn).performClick();
        answer(main, null, main.getString(R.string.yes));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("[]", get("api/messages?"));
    }

    /** A date as the server sends it, with milliseconds, shows as that day. */
    @Test
    public void messageDateWithMillisecondsShowsItsDay() throws Exception {
        MainActivity main = startWith(token -> stored(email, "messages").add(new JSONObject().put("id", 99999)
                .put("subject", "Old news").put("createdAt", "2024-03-05T10:20:30.123+0000").put("readAt", "")));
        click(main, R.id.fragment_drawer_messages_btn);
        RecyclerView list = waitForTop(main, MessagesFragment.class).getView().findViewById(R.id.fragment_messages_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        View old = null;
        for (View row : rows(list))
            if (text(row, R.id.message_list_item_subject_text).equals("Old news"))
                old = row;
        assertEquals("5/3/24", text(old, R.id.message_list_item_date_text));
    }
}
