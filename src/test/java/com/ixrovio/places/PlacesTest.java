package com.ixrovio.places;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.main.places.fragments.CreatePlaceFragment;
import com.ixrovio.main.places.fragments.PlaceDetailFragment;
import com.ixrovio.main.places.fragments.PlacesFragment;
import com.ixrovio.suppliers.DirectoryTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends DirectoryTestSupport {

    static final int LIST = R.id.fragment_places_places_recycler;

    /** Another account's places (this account can't make them): two shared, one private. Returns their tag. */
    static String othersPlaces() throws Exception {
        String tag = "T" + System.nanoTime();
        String other = call("POST", "register", null, "name=Avi&email=" + tag + "@example.com&password=secret&phone=0509999999&countryCode=972&").getString("token");
        call("POST", "api/places", other, "name=Garden " + tag + "&address=Carmel 5, Haifa&website=garden.example&desc=Open lawn&max=120&phone=048123456&share=true&categoryId=2&subRegionId=12&");
        call("POST", "api/places", other, "name=Hall " + tag + "&address=&website=&desc=&max=0&phone=&share=true&categoryId=1&subRegionId=31&");
        call("POST", "api/places", other, "name=Secret " + tag + "&address=&website=&desc=&max=0&phone=&share=false&categoryId=1&subRegionId=31&");
        return tag;
    }

    /** Drawer "places"; own by default, shared with the switch; category and region filters; case-sensitive name search. */
    @Test
    public void listFiltersAndSearch() throws Exception {
        String tag = othersPlaces();
        String garden = "Garden " + tag + " | Garden, Haifa", hall = "Hall " + tag + " | Event hall, Jerusalem";
        main = startSignedIn();
        openList();
        assertTrue(rows(LIST).isEmpty());

        ((Switch) v(R.id.fragment_places_shared_switch)).setChecked(true);
        waitFor(() -> rows(LIST).containsAll(java.util.Arrays.asList(garden, hall)));
        assertFalse(String.valueOf(rows(LIST)).contains("Secret " + tag));
        click(R.id.fragment_places_filter_category_btn);
        pick("Garden");
        waitFor(() -> rows(LIST).contains(garden) && !rows(LIST).contains(hall));
        click(R.id.fragment_places_filter_region_btn);
        pick("Jerusalem");
        waitFor(() -> !rows(LIST).contains(garden) && !rows(LIST).contains(hall));
        click(R.id.fragment_places_filter_category_btn);
        pick(main.getString(R.string.show_all));
        waitFor(() -> rows(LIST).contains(hall) && !rows(LIST).contains(garden));
        click(R.id.fragment_places_filter_region_btn);
        pick(main.getString(R.string.show_all));
        waitFor(() -> rows(LIST).contains(hall) && rows(LIST).contains(garden));

        click(R.id.fragment_places_search_btn);
        type(R.id.fragment_places_search_edit, "Garden " + tag);
        assertEquals(java.util.Collections.singletonList(garden), rows(LIST));
        type(R.id.fragment_places_search_edit, "garden " + tag);
        assertTrue(rows(LIST).isEmpty());
        type(R.id.fragment_places_search_edit, tag);
        assertEquals(2, rows(LIST).size());
    }

    /** A shared place's detail shows every field, max people included; navigate, dial and website; no edit for shared places; empty rows stay hidden. */
    @Test
    public void detailAndButtons() throws Exception {
        String tag = othersPlaces();
        main = startSignedIn();
        openList();
        ((Switch) v(R.id.fragment_places_shared_switch)).setChecked(true);
        waitFor(() -> String.valueOf(rows(LIST)).contains("Garden " + tag));
        tapRow(LIST, "Garden " + tag);
        waitFor(() -> screen() instanceof PlaceDetailFragment);
        assertEquals("Carmel 5, Haifa", text(R.id.fragment_place_detail_address_text));
        assertEquals("Open lawn", text(R.id.fragment_place_detail_desc_text));
        assertEquals("048123456", text(R.id.fragment_place_detail_phone_text));
        assertEquals("Garden", text(R.id.fragment_place_detail_category_text));
        assertEquals("Haifa", text(R.id.fragment_place_detail_region_text));
        assertEquals("garden.example", text(R.id.fragment_place_detail_website_text));
        assertEquals("120", text(R.id.fragment_place_detail_max_people_text));
        assertEquals(View.VISIBLE, v(R.id.fragment_place_detail_max_people_container).getVisibility());
        assertEquals(View.GONE, v(R.id.fragment_place_detail_edit_btn).getVisibility());

        assertEquals("geo:0,0?q=Carmel+5,+Haifa", started(R.id.fragment_place_detail_navigate_btn).getDataString());
        Intent dial = started(R.id.fragment_place_detail_call_btn);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:048123456", dial.getDataString());
        assertEquals("http://www.garden.example", started(R.id.fragment_place_detail_website_btn).getDataString());

        main.onBackPressed();
        waitFor(() -> screen() instanceof PlacesFragment);
        tapRow(LIST, "Hall " + tag);
        waitFor(() -> screen() instanceof PlaceDetailFragment);
        assertEquals(View.GONE, v(R.id.fragment_place_detail_max_people_container).getVisibility());
        assertEquals(View.GONE, v(R.id.fragment_place_detail_address_container).getVisibility());
    }

    /** The create form saves every field with a category and sub-region; the new place is listed among the own ones. */
    @Test
    public void createPlace() throws Exception {
        main = startSignedIn();
        openList();
        String name = "Terrace " + System.nanoTime();
        createInApp(name, "80");
        waitFor(() -> screen() instanceof PlacesFragment && rows(LIST).contains(name + " | Restaurant, Eilat"));
        JSONArray own = list("api/places?share=false&");
        assertEquals(1, own.length());
        JSONObject p = own.getJSONObject(0);
        assertEquals("Sea road 1, Eilat", p.getString("address"));
        assertEquals("terrace.example", p.getString("website"));
        assertEquals("Roof terrace", p.getString("desc"));
        assertEquals("086543210", p.getString("phone"));
        assertEquals(80, p.getInt("max"));
        assertFalse(p.getBoolean("share"));
        assertEquals(3, p.getJSONObject("category").getInt("id"));
        assertEquals(42, p.getJSONObject("subRegion").getInt("id"));
    }

    /** The create form's checks: a name, then a category; an empty max goes as 0. */
    @Test
    public void createFormChecks() throws Exception {
        main = startSignedIn();
        openList();
        click(R.id.fragment_places_create_new_place_btn);
        waitForForm();
        click(R.id.fragment_create_place_save_btn);
        assertEquals(main.getString(R.string.cant_leave_that_empty), ((EditText) v(R.id.fragment_create_place_name_edit)).getError());
        type(R.id.fragment_create_place_name_edit, "No max");
        click(R.id.fragment_create_place_save_btn);
        assertEquals(main.getString(R.string.select_category_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CreatePlaceFragment);
        assertEquals(0, list("api/places?share=false&").length());

        click(R.id.fragment_create_places_categories_btn);
        pick("Club");
        click(R.id.fragment_create_place_save_btn);
        waitFor(() -> screen() instanceof PlacesFragment && String.valueOf(rows(LIST)).contains("No max"));
        assertEquals(0, list("api/places?share=false&").getJSONObject(0).getInt("max"));
    }

    /** The edit form comes filled; the saved record comes back changed and the list refreshes. */
    @Test
    public void editOwnPlace() throws Exception {
        main = startSignedIn();
        openList();
        String name = "Loft " + System.nanoTime();
        createInApp(name, "40");
        waitFor(() -> screen() instanceof PlacesFragment && String.valueOf(rows(LIST)).contains(name));
        tapRow(LIST, name);
        waitFor(() -> screen() instanceof PlaceDetailFragment);
        assertEquals(View.VISIBLE, v(R.id.fragment_place_detail_edit_btn).getVisibility());
        click(R.id.fragment_place_detail_edit_btn);
        waitForForm();
        assertEquals(name, text(R.id.fragment_create_place_name_edit));
        assertEquals("Sea road 1, Eilat", text(R.id.fragment_create_place_address_edit));
        assertEquals("terrace.example", text(R.id.fragment_create_place_website_edit));
        assertEquals("Roof terrace", text(R.id.fragment_create_place_desc_edit));
        assertEquals("40", text(R.id.fragment_create_place_max_edit));
        assertEquals("086543210", text(R.id.fragment_create_place_phone_edit));
        assertFalse(((CheckBox) v(R.id.fragment_create_place_shared_check_box)).isChecked());
        assertEquals("Restaurant", text(R.id.fragment_create_places_categories_btn));
        assertEquals("Eilat", ((Spinner) v(R.id.fragment_create_place_region_spinner)).getSelectedItem());

        type(R.id.fragment_create_place_name_edit, name + " 2");
        type(R.id.fragment_create_place_max_edit, "55");
        type(R.id.fragment_create_place_desc_edit, "");
        click(R.id.fragment_create_places_categories_btn);
        pick("Club");
        click(R.id.fragment_create_place_save_btn);
        waitFor(() -> screen() instanceof PlaceDetailFragment);
        JSONObject p = list("api/places?share=false&").getJSONObject(0);
        assertEquals(name + " 2", p.getString("name"));
        assertEquals(55, p.getInt("max"));
        assertEquals(4, p.getJSONObject("category").getInt("id"));
        // The detail shows what was saved, the emptied description's row hidden, and Edit starts from it.
        assertEquals(name + " 2", String.valueOf(((Toolbar) v(R.id.toolbar)).getTitle()));
        assertEquals("Club", text(R.id.fragment_place_detail_category_text));
        assertEquals("55", text(R.id.fragment_place_detail_max_people_text));
        assertEquals(View.GONE, v(R.id.fragment_place_detail_desc_container).getVisibility());
        click(R.id.fragment_place_detail_edit_btn);
        waitForForm();
        assertEquals(name + " 2", text(R.id.fragment_create_place_name_edit));
        assertEquals("55", text(R.id.fragment_create_place_max_edit));
        main.onBackPressed();
        waitFor(() -> screen() instanceof PlaceDetailFragment);
        main.onBackPressed();
        waitFor(() -> screen() instanceof PlacesFragment && rows(LIST).contains(name + " 2 | Club, Eilat"));
    }

    void openList() {
        drawer(R.id.fragment_drawer_places_btn);
        waitFor(() -> screen() instanceof PlacesFragment && v(R.id.fragment_places_progress_bar).getVisibility() != View.VISIBLE);
        waitForRequests();
    }

    void waitForForm() {
        waitFor(() -> screen() instanceof CreatePlaceFragment && ((Spinner) v(R.id.fragment_create_place_region_spinner)).getCount() > 0);
    }

    void createInApp(String name, String max) {
        click(R.id.fragment_places_create_new_place_btn);
        waitForForm();
        type(R.id.fragment_create_place_name_edit, name);
        type(R.id.fragment_create_place_address_edit, "Sea road 1, Eilat");
        type(R.id.fragment_create_place_website_edit, "terrace.example");
        type(R.id.fragment_create_place_desc_edit, "Roof terrace");
        type(R.id.fragment_create_place_max_edit, max);
        type(R.id.fragment_create_place_phone_edit, "086543210");
        select(v(R.id.fragment_create_place_region_spinner), "Eilat");
        click(R.id.fragment_create_places_categories_btn);
        pick("Restaurant");
        click(R.id.fragment_create_place_save_btn);
    }

    Intent started(int buttonId) {
        shadowOf(main).clearNextStartedActivities();
        click(buttonId);
        return nextStarted(main);
    }

    /** The list is refilled on the main thread; a form saved before its sub-regions load is refused, not a crash. */
    @Test
    public void listAndFormWaitForTheMainThread() throws Exception {
        String tag = othersPlaces();
        main = startSignedIn();
        openList();
        ((Switch) v(R.id.fragment_places_shared_switch)).setChecked(true);
        requestsDone();
        assertEquals(0, ((RecyclerView) v(LIST)).getAdapter().getItemCount());
        waitFor(() -> String.valueOf(rows(LIST)).contains("Garden " + tag));

        v(R.id.fragment_places_create_new_place_btn).performClick();
        assertTrue(screen() instanceof CreatePlaceFragment);
        requestsDone();
        type(R.id.fragment_create_place_name_edit, "Early");
        ((TextView) v(R.id.fragment_create_places_categories_btn)).setText("Club");
        v(R.id.fragment_create_place_save_btn).performClick();
        assertEquals(main.getString(R.string.there_problem_try_again_later), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CreatePlaceFragment);
    }
}
