package com.ixrovio.suppliers;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.ixrovio.R;
import com.ixrovio.customers.ContactScreens;
import com.ixrovio.main.suppliers.fragments.CreateSupplierFragment;
import com.ixrovio.main.suppliers.fragments.SupplierDetailFragment;
import com.ixrovio.main.suppliers.fragments.SuppliersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuppliersTest extends DirectoryTestSupport {

    static final int LIST = R.id.fragment_suppliers_recycler;
    static final String STAGE = "Stage Sound Ltd | Sound and lighting | Speakers, mixers, stage lights";

    /** Dashboard tab 0 opens the list; own by default, shared with the switch; category, region and text filters. */
    @Test
    public void listFiltersAndSearch() throws Exception {
        main = startSignedIn();
        TabLayout tabs = main.findViewById(R.id.fragment_dashboard_v2_tab_layout);
        tabs.getTabAt(0).select();
        waitFor(() -> screen() instanceof SuppliersFragment && v(R.id.fragment_suppliers_progress_bar).getVisibility() != View.VISIBLE);
        waitForRequests();
        assertTrue(rows(LIST).isEmpty());

        ((Switch) v(R.id.fragment_suppliers_shared_switch)).setChecked(true);
        waitFor(() -> rows(LIST).contains(STAGE));
        click(R.id.fragment_suppliers_filter_category_btn);
        pick("Catering");
        waitFor(() -> !rows(LIST).contains(STAGE));
        click(R.id.fragment_suppliers_filter_category_btn);
        pick("Sound and lighting");
        waitFor(() -> rows(LIST).contains(STAGE));
        click(R.id.fragment_suppliers_filter_region_btn);
        pick("North");
        waitFor(() -> !rows(LIST).contains(STAGE));
        click(R.id.fragment_suppliers_filter_region_btn);
        pick("Center");
        waitFor(() -> rows(LIST).contains(STAGE));

        click(R.id.fragment_suppliers_search_btn);
        type(R.id.fragment_suppliers_search_edit, "mixers");
        List<String> found = rows(LIST);
        assertTrue(found.contains(STAGE));
        for (String row : found)
            assertTrue(row, row.contains("mixers"));
        type(R.id.fragment_suppliers_search_edit, "Stage Sound");
        assertTrue(rows(LIST).contains(STAGE));
        type(R.id.fragment_suppliers_search_edit, "MIXERS");
        assertTrue(rows(LIST).isEmpty());
    }

    /** A row opens the detail with its buttons; the banner opens the same supplier and the server counts the click. */
    @Test
    public void detailFromListAndBanner() throws Exception {
        openStageDetail();
        assertEquals("Stage Sound Ltd", main.getSupportActionBar().getTitle());
        assertEquals("Tel Aviv", text(R.id.fragment_supplier_detail_address_text));
        assertEquals("info@stage-sound.example", text(R.id.fragment_supplier_detail_email_text));
        assertEquals("Speakers, mixers, stage lights", text(R.id.fragment_supplier_detail_products_text));
        assertEquals("https://stage-sound.example", text(R.id.fragment_supplier_detail_website_text));
        assertEquals("Delivery and setup", text(R.id.fragment_supplier_detail_services_text));
        assertEquals(main.getString(R.string.provide_deliveries), text(R.id.fragment_supplier_detail_deliveries_text));
        assertEquals("Sound and lighting", text(R.id.fragment_supplier_detail_categories_text));
        assertEquals(View.GONE, v(R.id.fragment_supplier_detail_edit_btn).getVisibility());

        assertEquals("geo:0,0?q=Tel+Aviv", started(R.id.fragment_supplier_detail_navigate_btn).getDataString());
        assertEquals("tel:0501234567", started(R.id.fragment_supplier_detail_call_btn).getDataString());
        Intent mail = started(R.id.fragment_supplier_detail_email_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:info%40stage-sound.example"));
        assertEquals("https://stage-sound.example", started(R.id.fragment_supplier_detail_website_btn).getDataString());

        int clicks = call("GET", "api/suppliers/1", token(), "").optInt("bannerClicks");
        waitFor(() -> "Stage Sound: sound systems for every event".equals(
                ((android.widget.TextView) main.findViewById(R.id.activity_main_banner_text)).getText().toString()));
        main.findViewById(R.id.activity_main_banner_container).performClick();
        waitFor(() -> screen() instanceof SupplierDetailFragment && text(R.id.fragment_supplier_detail_phone_text).length() > 0
                && main.getSupportActionBar().getTitle().equals("Stage Sound Ltd"));
        assertEquals(clicks + 1, call("GET", "api/suppliers/1", token(), "").getInt("bannerClicks"));
        assertEquals(View.GONE, v(R.id.fragment_supplier_detail_edit_btn).getVisibility());
    }

    /** The create form saves every field, categories and sub-region; the new supplier is listed. */
    @Test
    public void createSupplier() throws Exception {
        main = startSignedIn();
        openList();
        String name = "Bloom " + System.nanoTime();
        createInApp(name);
        waitFor(() -> screen() instanceof SuppliersFragment && rows(LIST).contains(name + " | Catering ,Flowers | Roses, tulips"));

        JSONArray own = list("api/suppliers?share=false&");
        assertEquals(1, own.length());
        JSONObject s = own.getJSONObject(0);
        assertEquals(name, s.getString("name"));
        assertEquals("0521234567", s.getString("phone"));
        assertEquals("bloom@example.com", s.getString("email"));
        assertEquals("Wedding arrangements", s.getString("services"));
        assertTrue(s.getBoolean("delivery"));
        assertEquals(12, s.getJSONObject("subRegion").getInt("id"));
        assertEquals(2, s.getJSONArray("categories").getJSONObject(0).getInt("id"));
        assertEquals(3, s.getJSONArray("categories").getJSONObject(1).getInt("id"));
    }

    /** The create form's checks, in order: name, a category, e-mail form, phone length; nothing is sent until all pass. */
    @Test
    public void createFormChecks() throws Exception {
        main = startSignedIn();
        openList();
        click(R.id.fragment_suppliers_create_new_supplier_btn);
        waitForForm();
        click(R.id.fragment_create_supplier_save_btn);
        assertEquals(main.getString(R.string.cant_leave_that_empty), ((EditText) v(R.id.fragment_create_supplier_name_edit)).getError());

        type(R.id.fragment_create_supplier_name_edit, "Checked");
        click(R.id.fragment_create_supplier_save_btn);
        assertTrue(dialogText().contains(main.getString(R.string.must_choose_one_category)));
        pick(main.getString(R.string.close));

        click(R.id.fragment_create_supplier_categories_btn);
        pick("Printing", main.getString(R.string.save));
        type(R.id.fragment_create_supplier_email_edit, "checked@");
        click(R.id.fragment_create_supplier_save_btn);
        assertEquals(main.getString(R.string.email_is_invalid), ((EditText) v(R.id.fragment_create_supplier_email_edit)).getError());

        type(R.id.fragment_create_supplier_email_edit, "checked@example.com");
        type(R.id.fragment_create_supplier_phone_edit, "050123");
        click(R.id.fragment_create_supplier_save_btn);
        assertEquals(main.getString(R.string.invalid_phone), ((EditText) v(R.id.fragment_create_supplier_phone_edit)).getError());
        assertTrue(screen() instanceof CreateSupplierFragment);
        assertEquals(0, list("api/suppliers?share=false&").length());
    }

    /** The edit form comes filled with all the supplier has (services and deliveries too); the saved record comes back changed. */
    @Test
    public void editOwnSupplier() throws Exception {
        main = startSignedIn();
        openList();
        String name = "Petals " + System.nanoTime();
        createInApp(name);
        waitFor(() -> screen() instanceof SuppliersFragment && String.valueOf(rows(LIST)).contains(name));
        tapRow(LIST, name);
        waitFor(() -> screen() instanceof SupplierDetailFragment && v(R.id.fragment_supplier_detail_edit_btn).getVisibility() == View.VISIBLE);
        click(R.id.fragment_supplier_detail_edit_btn);
        waitForForm();
        assertEquals(name, text(R.id.fragment_create_supplier_name_edit));
        assertEquals("0521234567", text(R.id.fragment_create_supplier_phone_edit));
        assertEquals("bloom@example.com", text(R.id.fragment_create_supplier_email_edit));
        assertEquals("Haifa port", text(R.id.fragment_create_supplier_address_edit));
        assertEquals("Roses, tulips", text(R.id.fragment_create_supplier_products_edit));
        assertEquals("bloom.example", text(R.id.fragment_create_supplier_website_edit));
        assertEquals("fb.com/bloom", text(R.id.fragment_create_supplier_facebook_edit));
        assertEquals("Wedding arrangements", text(R.id.fragment_create_supplier_services_edit));
        assertTrue(((CheckBox) v(R.id.fragment_create_supplier_deliveries_check_box)).isChecked());
        assertEquals("Catering, Flowers", text(R.id.fragment_create_supplier_categories_text));
        assertEquals("Haifa", ((Spinner) v(R.id.fragment_create_supplier_region_spinner)).getSelectedItem());

        // Values arrive as typed ("&", "+"); the page follows the saved record: its title, an emptied row hidden.
        type(R.id.fragment_create_supplier_name_edit, name + " & Sons");
        type(R.id.fragment_create_supplier_products_edit, "Orchids & lilies + 10% off");
        type(R.id.fragment_create_supplier_services_edit, "");
        click(R.id.fragment_create_supplier_save_btn);
        waitFor(() -> screen() instanceof SupplierDetailFragment && text(R.id.fragment_supplier_detail_products_text).equals("Orchids & lilies + 10% off"));
        assertEquals(name + " & Sons", String.valueOf(((Toolbar) v(R.id.toolbar)).getTitle()));
        assertEquals(View.GONE, v(R.id.fragment_supplier_detail_services_text).getVisibility());
        assertEquals(main.getString(R.string.provide_deliveries), text(R.id.fragment_supplier_detail_deliveries_text));
        JSONObject s = list("api/suppliers?share=false&").getJSONObject(0);
        assertEquals("Orchids & lilies + 10% off", s.getString("products"));
        assertEquals("", s.getString("services"));
        assertTrue(s.getBoolean("delivery"));
        main.onBackPressed();
        waitFor(() -> screen() instanceof SuppliersFragment && rows(LIST).contains(name + " & Sons | Catering ,Flowers | Orchids & lilies + 10% off"));
    }

    /** A suppliers list refilled by the server changes the rows the adapter shows only when it is told. */
    @Test
    public void listRefilledOnTheMainThread() throws Exception {
        main = startSignedIn();
        openList();
        ((Switch) v(R.id.fragment_suppliers_shared_switch)).setChecked(true);
        ContactScreens.requestsDone();
        assertEquals(0, ((RecyclerView) v(LIST)).getAdapter().getItemCount());
        waitFor(() -> rows(LIST).contains(STAGE));
    }

    /** After the phone recreates the screens, back shows the supplier that was open. */
    @Test
    public void detailComesBackAfterRecreation() throws Exception {
        openStageDetail();
        main = ContactScreens.recreated(main);
        main.onBackPressed();
        waitFor(() -> screen() instanceof SupplierDetailFragment && text(R.id.fragment_supplier_detail_phone_text).equals("0501234567"));
    }

    /** Signs in and opens the shared supplier Stage Sound from the list. */
    void openStageDetail() throws Exception {
        main = startSignedIn();
        openList();
        ((Switch) v(R.id.fragment_suppliers_shared_switch)).setChecked(true);
        waitFor(() -> rows(LIST).contains(STAGE));
        tapRow(LIST, "Stage Sound Ltd");
        waitFor(() -> screen() instanceof SupplierDetailFragment && text(R.id.fragment_supplier_detail_phone_text).length() > 0);
    }

    void openList() {
        drawer(R.id.fragment_drawer_suppliers_btn);
        waitFor(() -> screen() instanceof SuppliersFragment && v(R.id.fragment_suppliers_progress_bar).getVisibility() != View.VISIBLE);
        waitForRequests();
    }

    void waitForForm() {
        waitFor(() -> screen() instanceof CreateSupplierFragment && ((Spinner) v(R.id.fragment_create_supplier_region_spinner)).getCount() > 0);
    }

    /** Fills the whole create form as a user does and saves it. */
    void createInApp(String name) {
        click(R.id.fragment_suppliers_create_new_supplier_btn);
        waitForForm();
        type(R.id.fragment_create_supplier_name_edit, name);
        type(R.id.fragment_create_supplier_phone_edit, "0521234567");
        type(R.id.fragment_create_supplier_email_edit, "bloom@example.com");
        type(R.id.fragment_create_supplier_address_edit, "Haifa port");
        type(R.id.fragment_create_supplier_products_edit, "Roses, tulips");
        type(R.id.fragment_create_supplier_website_edit, "bloom.example");
        type(R.id.fragment_create_supplier_facebook_edit, "fb.com/bloom");
        type(R.id.fragment_create_supplier_services_edit, "Wedding arrangements");
        click(R.id.fragment_create_supplier_deliveries_check_box);
        select(v(R.id.fragment_create_supplier_region_spinner), "Haifa");
        click(R.id.fragment_create_supplier_categories_btn);
        pick("Flowers", "Catering", main.getString(R.string.save));
        assertEquals("Catering, Flowers", text(R.id.fragment_create_supplier_categories_text));
        click(R.id.fragment_create_supplier_save_btn);
    }

    /** The intent a button starts. */
    Intent started(int buttonId) {
        shadowOf(main).clearNextStartedActivities();
        click(buttonId);
        return nextStarted(main);
    }
}
