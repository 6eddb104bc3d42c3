package com.ixrovio.business_contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.ixrovio.FakeContactsProvider;
import com.ixrovio.R;
import com.ixrovio.customers.ContactScreens;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.business_contacts.BusinessContactDetailFragment;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.business_contacts.NewBusinessContactFragment;
import com.ixrovio.stubs.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusinessContactsTest extends ContactScreens {

    private static final String RON = "name=Ron Sound&email=ron@example.com&phone=0521234567&desc=Speakers and lights&tags=vip, music&";
    private static final String GIL = "name=Gil Flowers&email=&phone=0537654321&desc=Bouquets&tags=&";

    private View openList() {
        return openFromDrawer(R.id.fragment_drawer_business_relations_btn, BusinessContactsFragment.class).getView();
    }

    private View openDetail(String row) {
        View list = openList();
        waitShown(list, row);
        tap(list, row);
        View detail = waitForScreen(BusinessContactDetailFragment.class).getView();
        waitShown(detail, "0521234567");
        return detail;
    }

    private View openNewForm(View list) {
        tap(list, str(R.string.add_business_contact));
        return waitForScreen(NewBusinessContactFragment.class).getView();
    }

    private static void fill(View form, String name, String email, String phone) {
        type(form, R.id.fragment_new_business_contact_name_edit, name);
        type(form, R.id.fragment_new_business_contact_email_edit, email);
        type(form, R.id.fragment_new_business_contact_phone_edit, phone);
    }

    private void addTag(View form, String tag) {
        form.findViewById(R.id.fragment_new_business_contact_add_tag_btn).performClick();
        answerInput(tag, str(R.string.save));
    }

    @Test
    public void listAndSearchByNameOrTag() throws Exception {
        start(() -> {
            make("bizRelations", RON);
            make("bizRelations", GIL);
        });
        View list = openList();
        String s = waitShown(list, "Ron Sound");
        assertTrue(s, s.contains("Speakers and lights") && s.contains("Gil Flowers") && s.contains("Bouquets"));

        list.findViewById(R.id.fragment_business_contacts_search_btn).performClick();
        type(list, R.id.fragment_business_contacts_search_edit, "music");
        s = shown(list);
        assertTrue(s.contains("Ron Sound"));
        assertFalse(s.contains("Gil Flowers"));
        type(list, R.id.fragment_business_contacts_search_edit, "Gil");
        s = shown(list);
        assertTrue(s.contains("Gil Flowers"));
        assertFalse(s.contains("Ron Sound"));
        // case-sensitive; an empty text shows everyone again
        type(list, R.id.fragment_business_contacts_search_edit, "gil");
        assertFalse(shown(list).contains("Gil Flowers"));
        type(list, R.id.fragment_business_contacts_search_edit, "");
        s = shown(list);
        assertTrue(s.contains("Gil Flowers") && s.contains("Ron Sound"));
    }

    @Test
    public void contactDetailWithTagsAndNotes() throws Exception {
        start(() -> {
            int id = make("bizRelations", RON).getInt("id");
            make("bizRelations/" + id + "/note", "content=Ask about June&");
        });
        View detail = openDetail("Ron Sound");
        String s = waitShown(detail, "Ask about June");
        assertTrue(s, s.contains("ron@example.com") && s.contains("vip, music") && s.contains("Speakers and lights"));
        assertEquals("Ron Sound", main.getSupportActionBar().getTitle());
    }

    @Test
    public void addAndEditContactWithTags() throws Exception {
        start(() -> {
        });
        View list = openList();
        View form = openNewForm(list);
        fill(form, "Ron Sound", "ron@example.com", "0521234567");
        type(form, R.id.fragment_new_business_contact_info_edit, "Speakers");
        addTag(form, "vip");
        addTag(form, "music");
        addTag(form, "old");
        assertTrue(waitShown(form, "old").contains("music"));
        // a long press on a tag's row removes it, after confirming
        View row = withText(form, "old").get(0);
        while (!row.isLongClickable())
            row = (View) row.getParent();
        row.performLongClick();
        tap(dialog(), str(R.string.yes));
        waitFor(() -> !shown(form).contains("old"));
        form.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();

        waitFor(() -> screen() instanceof BusinessContactsFragment && shown(list).contains("Ron Sound"));
        JSONObject stored = stored("bizRelations").getJSONObject(0);
        assertEquals("Speakers", stored.getString("desc"));
        JSONArray tags = stored.getJSONArray("tags");
        assertEquals(2, tags.length());
        assertEquals("vip", tags.getJSONObject(0).getString("name"));
        assertEquals("music", tags.getJSONObject(1).getString("name"));

        // edit: the form comes filled, the saved record comes back changed
        tap(list, "Ron Sound");
        View detail = waitForScreen(BusinessContactDetailFragment.class).getView();
        waitShown(detail, "vip, music");
        detail.findViewById(R.id.fragment_business_contact_detail_edit_btn).performClick();
        View edit = waitForScreen(NewBusinessContactFragment.class).getView();
        assertEquals("Ron Sound", text(edit, R.id.fragment_new_business_contact_name_edit));
        assertTrue(shown(edit).contains("music"));
        type(edit, R.id.fragment_new_business_contact_info_edit, "Speakers and lights");
        addTag(edit, "stage");
        edit.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();
        waitFor(() -> screen() instanceof BusinessContactDetailFragment);
        String s = waitShown(screen().getView(), "Speakers and lights");
        assertTrue(s, s.contains("vip, music, stage"));
        assertEquals(3, stored("bizRelations").getJSONObject(0).getJSONArray("tags").length());
    }

    @Test
    public void deleteContactAfterConfirming() throws Exception {
        start(() -> {
            make("bizRelations", RON);
            make("bizRelations", GIL);
        });
        View detail = openDetail("Ron Sound");
        detail.findViewById(R.id.fragment_business_contact_detail_delete_btn).performClick();
        tap(dialog(), str(R.string.yes));
        waitFor(() -> screen() instanceof BusinessContactsFragment);
        View list = screen().getView();
        waitFor(() -> !shown(list).contains("Ron Sound"));
        assertTrue(shown(list).contains("Gil Flowers"));
        JSONArray left = stored("bizRelations");
        assertEquals(1, left.length());
        assertEquals("Gil Flowers", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void addAndDeleteNote() throws Exception {
        start(() -> make("bizRelations", RON));
        View detail = openDetail("Ron Sound");
        detail.findViewById(R.id.fragment_business_contact_detail_add_note_btn).performClick();
        answerInput("Send the price list", str(R.string.confirm));
        waitShown(detail, "Send the price list");
        int id = stored("bizRelations").getJSONObject(0).getInt("id");
        assertEquals("Send the price list", call("GET", "api/bizRelations/" + id, token(), "")
                .getJSONArray("notes").getJSONObject(0).getString("content"));

        detail.findViewById(R.id.note_list_item_delete_btn).performClick();
        tap(dialog(), str(R.string.yes));
        waitFor(() -> !shown(detail).contains("Send the price list"));
        assertEquals(0, call("GET", "api/bizRelations/" + id, token(), "").getJSONArray("notes").length());
    }

    /** A note added before the contact has loaded is saved and shown. */
    @Test
    public void noteBeforeTheContactHasLoaded() throws Exception {
        start(() -> make("bizRelations", RON));
        View list = openList();
        waitShown(list, "Ron Sound");
        synchronized (BackendServer.get()) {
            tap(list, "Ron Sound");
            waitForScreen(BusinessContactDetailFragment.class).getView()
                    .findViewById(R.id.fragment_business_contact_detail_add_note_btn).performClick();
            answerInput("Send the price list", str(R.string.confirm));
        }
        // The server takes the held fetch and the note in either order.
        waitForRequests();
        assertEquals(1, stored("bizRelations").getJSONObject(0).getJSONArray("notes").length());
    }

    /** After the phone recreates the screens, back shows the contact that was open, and the list still makes plain contacts. */
    @Test
    public void screensComeBackAfterRecreation() throws Exception {
        start(() -> {
            make("bizRelations", GIL);
            make("bizRelations", RON);
        });
        openDetail("Ron Sound");
        main = recreated(main);
        main.onBackPressed();
        View detail = waitForScreen(BusinessContactDetailFragment.class).getView();
        assertTrue(waitShown(detail, "0521234567").contains("Speakers and lights"));

        main.onBackPressed();
        View form = openNewForm(waitForScreen(BusinessContactsFragment.class).getView());
        fill(form, "Avi Ron", "", "0503333333");
        form.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();
        waitFor(() -> screen() instanceof BusinessContactsFragment && shown(screen().getView()).contains("Avi Ron"));
    }

    @Test
    public void importPhoneContactIntoForm() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        Uri picked = contacts.add("Ron Sound", "+972-52-123-4567");
        start(() -> {
        });
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        View form = openNewForm(openList());
        form.findViewById(R.id.fragment_new_business_contact_contacts_image).performClick();
        Intent pick = nextStarted(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Ron Sound", text(form, R.id.fragment_new_business_contact_name_edit));
        assertEquals("0521234567", text(form, R.id.fragment_new_business_contact_phone_edit));

        form.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();
        waitFor(() -> screen() instanceof BusinessContactsFragment);
        assertEquals("0521234567", stored("bizRelations").getJSONObject(0).getString("phone"));
    }

    @Test
    public void callAndSendInfo() throws Exception {
        start(() -> {
            make("bizRelations", RON);
            cardAndGallery();
        });
        View detail = openDetail("Ron Sound");
        detail.findViewById(R.id.fragment_business_contact_detail_call_btn).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0521234567", dial.getDataString());

        detail.findViewById(R.id.fragment_business_contact_detail_send_info_btn).performClick();
        View pick = dialog();
        tap(pick, "Weddings");
        tap(pick, str(R.string.confirm));
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://localhost:8765/share/"));
    }

    @Test
    public void pickContactForDashboardSendInfo() throws Exception {
        start(() -> {
            make("bizRelations", RON);
            cardAndGallery();
        });
        TabLayout tabs = screen().getView().findViewById(R.id.fragment_dashboard_v2_tab_layout);
        tabs.getTabAt(4).select();
        tap(dialog(), str(R.string.send_by_system));
        tap(dialog(), str(R.string.to_business_contact));
        View list = waitForScreen(BusinessContactsFragment.class).getView();
        assertEquals(str(R.string.choose_business_contact_send_info), String.valueOf(main.getSupportActionBar().getTitle()));
        waitShown(list, "Ron Sound");
        tap(list, "Ron Sound");
        waitFor(() -> screen() instanceof DashboardFragmentV2);
        tap(dialog(), str(R.string.business_card));
        tap(dialog(), str(R.string.confirm));
        waitFor(() -> topDialog() != null && shown(dialog()).contains(str(R.string.send_successfully)));

        // A contact created from the picker gets the details too, and the picker closes.
        tap(dialog(), str(R.string.close));
        tabs.getTabAt(3).select();
        tabs.getTabAt(4).select();
        tap(dialog(), str(R.string.send_by_system));
        tap(dialog(), str(R.string.to_business_contact));
        View form = openNewForm(waitForScreen(BusinessContactsFragment.class).getView());
        fill(form, "Gil Flowers", "", "0537654321");
        form.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();
        waitFor(() -> screen() instanceof DashboardFragmentV2 && topDialog() != null);
        tap(dialog(), str(R.string.business_card));
        tap(dialog(), str(R.string.confirm));
        waitFor(() -> topDialog() != null && shown(dialog()).contains(str(R.string.send_successfully)));
        assertEquals(2, stored("bizRelations").length());
    }

    @Test
    public void formChecksEmptyListAndFailedSave() throws Exception {
        start(() -> {
        });
        View list = openList();
        waitFor(() -> list.findViewById(R.id.fragment_business_contacts_no_contacts_container).getVisibility() == View.VISIBLE);
        View form = openNewForm(list);
        View save = form.findViewById(R.id.fragment_new_business_contact_save_btn);
        fill(form, "Ron Sound", "ron@", "0521234567");
        save.performClick();
        assertEquals(str(R.string.email_is_invalid), error(form, R.id.fragment_new_business_contact_email_edit));
        fill(form, "", "", "0521234567");
        save.performClick();
        assertEquals(str(R.string.cant_leave_that_empty), error(form, R.id.fragment_new_business_contact_name_edit));
        fill(form, "Ron Sound", "", "");
        save.performClick();
        assertEquals(str(R.string.cant_leave_that_empty), error(form, R.id.fragment_new_business_contact_phone_edit));
        fill(form, "Ron Sound", "", "052123");
        save.performClick();
        assertEquals(str(R.string.invalid_phone), error(form, R.id.fragment_new_business_contact_phone_edit));
        assertEquals(0, stored("bizRelations").length());

        // an edit the server refuses (the contact was deleted meanwhile) keeps the form open
        fill(form, "Ron Sound", "", "0521234567");
        save.performClick();
        waitFor(() -> screen() instanceof BusinessContactsFragment && shown(list).contains("Ron Sound"));
        tap(list, "Ron Sound");
        View detail = waitForScreen(BusinessContactDetailFragment.class).getView();
        waitShown(detail, "0521234567");
        detail.findViewById(R.id.fragment_business_contact_detail_edit_btn).performClick();
        View edit = waitForScreen(NewBusinessContactFragment.class).getView();
        make("bizRelations/" + stored("bizRelations").getJSONObject(0).getInt("id") + "/delete", "");
        edit.findViewById(R.id.fragment_new_business_contact_save_btn).performClick();
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("saveBusinessContact onFailure")));
        assertTrue(screen() instanceof NewBusinessContactFragment);
    }
}
