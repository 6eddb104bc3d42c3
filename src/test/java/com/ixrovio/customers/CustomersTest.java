package com.ixrovio.customers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixrovio.FakeContactsProvider;
import com.ixrovio.R;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.customers.CustomerDetailFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.customers.NewCustomerFragment;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.stubs.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends ContactScreens {

    private static final String DANA = "name=Dana Levi&email=dana@example.com&phone1=0501111111&type=Private&city=Haifa&address=Herzl 1&";
    private static final String MOSHE = "name=Moshe Cohen&email=&phone1=0502222222&type=Business&city=Eilat&address=&";

    private View openList() {
        return openFromDrawer(R.id.fragment_drawer_customers_btn, CustomersFragment.class).getView();
    }

    /** The list, then a tap on the row showing the text: the customer's detail screen. */
    private View openDetail(String row) {
        View list = openList();
        waitShown(list, row);
        tap(list, row);
        View detail = waitForScreen(CustomerDetailFragment.class).getView();
        waitShown(detail, "0501111111");
        return detail;
    }

    private View openNewForm(View list) {
        tap(list, str(R.string.create_new_customer));
        View form = waitForScreen(NewCustomerFragment.class).getView();
        Spinner types = form.findViewById(R.id.fragment_new_customer_type_spinner);
        waitFor(() -> types.getAdapter() != null);
        return form;
    }

    private static void fill(View form, String name, String email, String phone) {
        type(form, R.id.fragment_new_customer_name_edit, name);
        type(form, R.id.fragment_new_customer_email_edit, email);
        type(form, R.id.fragment_new_customer_phone_edit, phone);
    }

    @Test
    public void listAndSearchCustomers() throws Exception {
        start(() -> {
            make("customers", DANA);
            make("customers", MOSHE);
        });
        View list = openList();
        String s = waitShown(list, "Dana Levi, Haifa");
        assertTrue(s, s.contains("0501111111") && s.contains("Moshe Cohen, Eilat") && s.contains("0 הערות"));

        list.findViewById(R.id.fragment_customers_search_btn).performClick();
        type(list, R.id.fragment_customers_search_edit, "Moshe");
        s = shown(list);
        assertTrue(s.contains("Moshe Cohen, Eilat"));
        assertFalse(s.contains("Dana Levi"));
        // the match is case-sensitive, and an empty text shows everyone again
        type(list, R.id.fragment_customers_search_edit, "moshe");
        assertFalse(shown(list).contains("Moshe Cohen"));
        type(list, R.id.fragment_customers_search_edit, "");
        s = shown(list);
        assertTrue(s.contains("Moshe Cohen, Eilat") && s.contains("Dana Levi, Haifa"));
    }

    @Test
    public void customerDetailShowsRecordAndNotes() throws Exception {
        start(() -> {
            int id = make("customers", DANA).getInt("id");
            make("customers/" + id + "/note", "content=Call back on Sunday&");
        });
        View detail = openDetail("Dana Levi, Haifa");
        String s = waitShown(detail, "Call back on Sunday");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertTrue(s, s.contains("Dana Levi (Private)") && s.contains("dana@example.com")
                && s.contains("Haifa, Herzl 1") && s.contains(today));
    }

    @Test
    public void addCustomerWithNewType() throws Exception {
        start(() -> {
        });
        View list = openList();
        View form = openNewForm(list);
        Spinner types = form.findViewById(R.id.fragment_new_customer_type_spinner);
        assertEquals(str(R.string.regular), types.getAdapter().getItem(0));
        fill(form, "Dana Levi", "dana@example.com", "0501111111");
        type(form, R.id.fragment_new_customer_city_edit, "Haifa");
        type(form, R.id.fragment_new_customer_address_edit, "Herzl 1");
        types.setSelection(types.getCount() - 1);
        shown(form);
        assertEquals(str(R.string.add_new_customer_type), types.getSelectedItem());
        waitFor(() -> form.findViewById(R.id.fragment_new_customer_type_edit_layout).getVisibility() == View.VISIBLE);
        type(form, R.id.fragment_new_customer_type_edit, "Wedding planner");
        form.findViewById(R.id.fragment_new_customer_save_btn).performClick();

        waitFor(() -> screen() instanceof CustomersFragment && shown(list).contains("Dana Levi, Haifa"));
        assertTrue(shown(main.getWindow().getDecorView()).contains(str(R.string.customer_created_successfully)));
        JSONObject stored = stored("customers").getJSONObject(0);
        assertEquals("Wedding planner", stored.getString("type"));
        assertEquals("0501111111", stored.getString("phone1"));
        assertEquals("Herzl 1", stored.getString("address"));
    }

    @Test
    public void editCustomerKeepsItsType() throws Exception {
        start(() -> make("customers", DANA));
        View detail = openDetail("Dana Levi, Haifa");
        detail.findViewById(R.id.fragment_customer_details_edit_btn).performClick();
        View form = waitForScreen(NewCustomerFragment.class).getView();
        Spinner types = form.findViewById(R.id.fragment_new_customer_type_spinner);
        waitFor(() -> types.getAdapter() != null);
        assertEquals("Dana Levi", text(form, R.id.fragment_new_customer_name_edit));
        assertEquals("Herzl 1", text(form, R.id.fragment_new_customer_address_edit));
        assertEquals("Private", types.getSelectedItem());

        type(form, R.id.fragment_new_customer_phone_edit, "0509999999");
        form.findViewById(R.id.fragment_new_customer_save_btn).performClick();
        waitFor(() -> screen() instanceof CustomerDetailFragment && shown(detail).contains("0509999999"));
        JSONObject stored = stored("customers").getJSONObject(0);
        assertEquals("0509999999", stored.getString("phone1"));
        assertEquals("Private", stored.getString("type"));
    }

    @Test
    public void deleteCustomerAfterConfirming() throws Exception {
        start(() -> {
            make("customers", DANA);
            make("customers", MOSHE);
        });
        View detail = openDetail("Dana Levi, Haifa");
        detail.findViewById(R.id.fragment_customer_detail_delete_btn).performClick();
        tap(dialog(), str(R.string.yes));
        waitFor(() -> screen() instanceof CustomersFragment);
        View list = screen().getView();
        waitFor(() -> !shown(list).contains("Dana Levi"));
        assertTrue(shown(list).contains("Moshe Cohen, Eilat"));
        JSONArray left = stored("customers");
        assertEquals(1, left.length());
        assertEquals("Moshe Cohen", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void addAndDeleteNote() throws Exception {
        start(() -> make("customers", DANA));
        View detail = openDetail("Dana Levi, Haifa");
        detail.findViewById(R.id.fragment_customer_details_add_note_btn).performClick();
        answerInput("Wants a quote", str(R.string.save));
        waitShown(detail, "Wants a quote");
        int id = stored("customers").getJSONObject(0).getInt("id");
        assertEquals("Wants a quote", call("GET", "api/customers/" + id, token(), "")
                .getJSONArray("notes").getJSONObject(0).getString("content"));

        detail.findViewById(R.id.note_list_item_delete_btn).performClick();
        tap(dialog(), str(R.string.yes));
        waitFor(() -> !shown(detail).contains("Wants a quote"));
        assertEquals(0, call("GET", "api/customers/" + id, token(), "").getJSONArray("notes").length());
    }

    /** Edit before the customer has loaded opens no empty form; a note added then is saved; two notes deleted before the server answers both leave the screen. */
    @Test
    public void notesWhileTheServerIsSlow() throws Exception {
        start(() -> make("customers/" + make("customers", DANA).getInt("id") + "/note", "content=Call back&"));
        View list = openList();
        waitShown(list, "Dana Levi, Haifa");
        View confirm;
        synchronized (BackendServer.get()) {
            tap(list, "Dana Levi, Haifa");
            View held = waitForScreen(CustomerDetailFragment.class).getView();
            held.findViewById(R.id.fragment_customer_details_edit_btn).performClick();
            waitFor(() -> true);
            assertTrue(screen() instanceof CustomerDetailFragment);
            held.findViewById(R.id.fragment_customer_details_add_note_btn).performClick();
            answerInput("Wants a quote", str(R.string.save));
        }
        // The server takes the held fetch and the note in either order: the screen opened again shows both notes.
        waitForRequests();
        main.onBackPressed();
        tap(waitForScreen(CustomersFragment.class).getView(), "Dana Levi, Haifa");
        View detail = waitForScreen(CustomerDetailFragment.class).getView();
        waitShown(detail, "Wants a quote");
        assertTrue(shown(detail).contains("Call back"));

        synchronized (BackendServer.get()) {
            noteDeleteBtn(detail, "Call back").performClick();
            tap(dialog(), str(R.string.yes));
            noteDeleteBtn(detail, "Wants a quote").performClick();
            confirm = dialog();
        }
        requestsDone();
        tap(confirm, str(R.string.yes));
        waitFor(() -> !shown(detail).contains("Call back") && !shown(detail).contains("Wants a quote"));
        assertEquals(0, stored("customers").getJSONObject(0).getJSONArray("notes").length());
    }

    /** A customer list refilled by the server changes the rows the adapter shows only when it is told. */
    @Test
    public void listRefilledOnTheMainThread() throws Exception {
        start(() -> make("customers", DANA));
        View list;
        synchronized (BackendServer.get()) {
            list = openList();
        }
        RecyclerView rows = list.findViewById(R.id.fragment_customers_recycler);
        requestsDone();
        assertEquals(0, rows.getAdapter().getItemCount());
        waitShown(list, "Dana Levi, Haifa");
    }

    /** After the phone recreates the screens, back shows the customer that was open, and the list still makes plain customers. */
    @Test
    public void screensComeBackAfterRecreation() throws Exception {
        start(() -> {
            make("customers", MOSHE);
            make("customers", DANA);
        });
        openDetail("Dana Levi, Haifa");
        main = recreated(main);
        main.onBackPressed();
        View detail = waitForScreen(CustomerDetailFragment.class).getView();
        assertTrue(waitShown(detail, "0501111111").contains("Dana Levi (Private)"));

        main.onBackPressed();
        View form = openNewForm(waitForScreen(CustomersFragment.class).getView());
        fill(form, "Avi Ron", "", "0503333333");
        form.findViewById(R.id.fragment_new_customer_save_btn).performClick();
        waitFor(() -> screen() instanceof CustomersFragment && shown(screen().getView()).contains("Avi Ron"));
    }

    @Test
    public void importPhoneContactIntoForm() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add("Avi Ron", "03-5551234");
        android.net.Uri yael = contacts.add("Yael Mizrahi", "+972 52-765-4321");
        start(() -> {
        });
        View form = openNewForm(openList());
        form.findViewById(R.id.fragment_new_customer_contacts_image).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(9, asked.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // the phone asks the user, who allows it
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(9, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);

        Intent pick = nextStarted(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(yael));
        assertEquals("Yael Mizrahi", text(form, R.id.fragment_new_customer_name_edit));
        assertEquals("0527654321", text(form, R.id.fragment_new_customer_phone_edit));

        form.findViewById(R.id.fragment_new_customer_save_btn).performClick();
        waitFor(() -> screen() instanceof CustomersFragment);
        assertEquals("0527654321", stored("customers").getJSONObject(0).getString("phone1"));
    }

    @Test
    public void callAndSendInfo() throws Exception {
        start(() -> {
            make("customers", DANA);
            cardAndGallery();
        });
        View detail = openDetail("Dana Levi, Haifa");
        detail.findViewById(R.id.fragment_customer_details_call_btn).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0501111111", dial.getDataString());

        detail.findViewById(R.id.fragment_customer_details_send_info_btn).performClick();
        View pick = dialog();
        tap(pick, str(R.string.business_card));
        tap(pick, "Weddings");
        tap(pick, str(R.string.confirm));
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://localhost:8765/share/"));
    }

    @Test
    public void pickOrCreateCustomerForDashboardSendInfo() throws Exception {
        start(() -> {
            make("customers", DANA);
            cardAndGallery();
        });
        TabLayout tabs = screen().getView().findViewById(R.id.fragment_dashboard_v2_tab_layout);
        tabs.getTabAt(4).select();
        tap(dialog(), str(R.string.send_by_system));
        tap(dialog(), str(R.string.to_customer));
        View list = waitForScreen(CustomersFragment.class).getView();
        waitShown(list, "Dana Levi");
        tap(list, "Dana Levi");
        tap(dialog(), str(R.string.business_card));
        tap(dialog(), str(R.string.confirm));
        waitFor(() -> topDialog() != null && shown(dialog()).contains(str(R.string.send_successfully)));
        assertTrue(screen() instanceof DashboardFragmentV2);
        tap(dialog(), str(R.string.close));

        // a new customer made from the picker is the one the info goes to
        tabs.getTabAt(4).select();
        tap(dialog(), str(R.string.send_by_system));
        tap(dialog(), str(R.string.to_customer));
        View form = openNewForm(waitForScreen(CustomersFragment.class).getView());
        fill(form, "Moshe Cohen", "", "0502222222");
        form.findViewById(R.id.fragment_new_customer_save_btn).performClick();
        waitFor(() -> screen() instanceof DashboardFragmentV2 && topDialog() != null);
        assertEquals(2, stored("customers").length());
        tap(dialog(), str(R.string.business_card));
        tap(dialog(), str(R.string.confirm));
        waitFor(() -> topDialog() != null && shown(dialog()).contains(str(R.string.send_successfully)));
    }

    @Test
    public void formChecksEmptyListAndCustomersLimit() throws Exception {
        start(() -> {
        });
        View list = openList();
        waitFor(() -> list.findViewById(R.id.fragment_customers_no_customers_container).getVisibility() == View.VISIBLE);
        View form = openNewForm(list);
        View save = form.findViewById(R.id.fragment_new_customer_save_btn);
        fill(form, "Dana Levi", "dana@", "0501111111");
        save.performClick();
        assertEquals(str(R.string.email_is_invalid), error(form, R.id.fragment_new_customer_email_edit));
        Spinner types = form.findViewById(R.id.fragment_new_customer_type_spinner);
        types.setSelection(types.getCount() - 1);
        fill(form, "Dana Levi", "", "0501111111");
        save.performClick();
        assertEquals(str(R.string.cant_leave_that_empty), error(form, R.id.fragment_new_customer_type_edit));
        types.setSelection(0);
        fill(form, " ", "", "0501111111");
        save.performClick();
        assertEquals(str(R.string.cant_leave_that_empty), error(form, R.id.fragment_new_customer_name_edit));
        fill(form, "Dana Levi", "", "");
        save.performClick();
        assertEquals(str(R.string.cant_leave_that_empty), error(form, R.id.fragment_new_customer_phone_edit));
        assertEquals(0, stored("customers").length());

        // at the account's limit the server answers 507: the dialog says so and the form stays
        for (int i = 0; i < 500; i++)
            make("customers", "name=C" + i + "&phone1=050000" + i + "&type=&");
        fill(form, "Dana Levi", "", "0501111111");
        save.performClick();
        waitFor(() -> topDialog() != null);
        assertTrue(shown(dialog()).contains(str(R.string.customers_limit_reached)));
        assertTrue(screen() instanceof NewCustomerFragment);
        assertEquals("Dana Levi", text(form, R.id.fragment_new_customer_name_edit));
        assertEquals(500, stored("customers").length());
    }

    @Test
    public void sendInfoAsksForTheBusinessCardFirst() throws Exception {
        start(() -> make("customers", DANA));
        View detail = openDetail("Dana Levi, Haifa");
        detail.findViewById(R.id.fragment_customer_details_send_info_btn).performClick();
        View d = dialog();
        assertTrue(shown(d).contains(str(R.string.business_card_is_not_completed)));
        tap(d, str(R.string.edit_business_card));
        waitForScreen(EditBusinessCardFragment.class);
    }
}
