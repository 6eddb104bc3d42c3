package com.ixrovio.profile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.globals.images.PickImageFragment;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.profile.fragments.RegionsFragment;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.util.models.User;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ProfileTestSupport {

    @Test
    public void profileShowsCardGalleriesAndItsButtons() throws Exception {
        MainActivity main = startWith(token -> {
            call("POST", "api/profile/settings", token, "stageName=DJ Dana&facebook=fb.com/dana&website=https://dana.example&info=Weddings%2Bbar mitzvahs&displayPhone=true&");
            call("POST", "api/galleries", token, "name=Weddings&");
        });
        click(main, R.id.fragment_drawer_profile_btn);
        ProfileFragment profile = waitForTop(main, ProfileFragment.class);
        View v = profile.getView();
        assertEquals("0501234567", text(v, R.id.fragment_profile_phone_text));
        assertEquals("DJ Dana", text(v, R.id.fragment_profile_stage_name_text));
        assertEquals("https://dana.example", text(v, R.id.fragment_profile_website_text));
        assertEquals("Weddings+bar mitzvahs", text(v, R.id.fragment_profile_info_text));
        RecyclerView galleries = v.findViewById(R.id.fragment_profile_galleries_recycler);
        waitFor(() -> galleries.getAdapter().getItemCount() == 2);
        assertEquals("Weddings", text(rows(galleries).get(1), R.id.gallery_list_item_name_text));

        v.findViewById(R.id.fragment_profile_edit_business_card_btn).performClick();
        waitForTop(main, EditBusinessCardFragment.class);
        main.onBackPressed();
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_personal_data_btn).performClick();
        waitForTop(main, PersonalDetailsFragment.class);
    }

    @Test
    public void businessCardFromSendInfoIsSavedAndShownBack() throws Exception {
        MainActivity main = startSignedIn();
        // A new account's card fields read "not added yet" until they are set.
        click(main, R.id.fragment_drawer_profile_btn);
        View unset = waitForTop(main, ProfileFragment.class).getView();
        for (int id : new int[]{R.id.fragment_profile_stage_name_text, R.id.fragment_profile_facebook_text, R.id.fragment_profile_website_text, R.id.fragment_profile_info_text})
            assertEquals(main.getString(R.string.data_not_added_yet), text(unset, id));
        main.onBackPressed();
        TabLayout tabs = waitForTop(main, DashboardFragmentV2.class).getView().findViewById(R.id.fragment_dashboard_v2_tab_layout);
        tabs.getTabAt(4).select();
        answer(main, null, main.getString(R.string.edit_business_card));
        View v = waitForTop(main, EditBusinessCardFragment.class).getView();
        ((EditText) v.findViewById(R.id.fragment_edit_business_card_stage_name_edit)).setText("  Amir & The Band ");
        ((EditText) v.findViewById(R.id.fragment_edit_business_card_facebook_edit)).setText("fb.com/dj+dana");
        ((EditText) v.findViewById(R.id.fragment_edit_business_card_website_edit)).setText("https://dana.example/book?x=1&y=2");
        ((EditText) v.findViewById(R.id.fragment_edit_business_card_info_edit)).setText("Weddings, parties");
        ((CheckBox) v.findViewById(R.id.fragment_edit_business_show_phone_check)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.fragment_edit_business_work_on_shabat_check_box)).setChecked(true);
        v.findViewById(R.id.fragment_edit_business_card_save_btn).performClick();
        waitFor(() -> !(top(main) instanceof EditBusinessCardFragment));

        JSONObject user = call("GET", "api/profile/initiateSession", token(), "").getJSONObject("user");
        assertEquals("Amir & The Band", user.getString("stageName"));
        assertEquals("fb.com/dj+dana", user.getString("facebook"));
        assertEquals("https://dana.example/book?x=1&y=2", user.getString("website"));
        assertEquals("Weddings, parties", user.getString("info"));
        assertTrue(user.getBoolean("displayPhone") && user.getBoolean("workOnShabat") && !user.getBoolean("displayEmail"));
        assertTrue(User.getCurrentUser().isFinishedSettings());

        click(main, R.id.fragment_drawer_profile_btn);
        View p = waitForTop(main, ProfileFragment.class).getView();
        assertEquals("Amir & The Band", text(p, R.id.fragment_profile_stage_name_text));
        assertEquals("fb.com/dj+dana", text(p, R.id.fragment_profile_facebook_text));
        p.findViewById(R.id.fragment_profile_edit_business_card_btn).performClick();
        v = waitForTop(main, EditBusinessCardFragment.class).getView();
        assertEquals("Weddings, parties", text(v, R.id.fragment_edit_business_card_info_edit));
        assertTrue(((CheckBox) v.findViewById(R.id.fragment_edit_business_show_phone_check)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.fragment_edit_business_show_email_check)).isChecked());
    }

    @Test
    public void profileImageFromTheCameraFollowsInTheDrawer() throws Exception {
        MainActivity main = startSignedIn();
        ImageView drawerImage = main.findViewById(R.id.fragment_drawer_profile_image);
        assertNull(drawerImage.getDrawable());
        click(main, R.id.fragment_drawer_profile_btn);
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_business_card_btn).performClick();
        View card = waitForTop(main, EditBusinessCardFragment.class).getView();
        card.findViewById(R.id.fragment_edit_business_card_circle_image_view).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_camera_button).performClick();
        shootAndCrop(main);
        waitForTop(main, EditBusinessCardFragment.class);
        runUploadService();
        waitFor(() -> shown(drawerImage));

        JSONObject user = call("GET", "api/profile/initiateSession", token(), "").getJSONObject("user");
        String image = main.getString(R.string.server_url) + "images/" + new JSONArray(get("api/media?mediaType=image&")).getJSONObject(0).getInt("id");
        assertEquals(image, user.getString("image"));
        assertEquals(image, User.getCurrentUser().getImage());
        waitFor(() -> shown(card.findViewById(R.id.fragment_edit_business_card_circle_image_view)));
    }

    @Test
    public void anUploadedImageTappedBecomesTheProfileImage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] image = new int[1];
        MainActivity main = startWith(token -> image[0] = upload(token, "api/galleries/" + get("api/galleries/mainGallery?") + "/add/image",
                "a.jpg", png()).getJSONArray("media").getJSONObject(0).getInt("id"));
        click(main, R.id.fragment_drawer_profile_btn);
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_business_card_btn).performClick();
        waitForTop(main, EditBusinessCardFragment.class).getView().findViewById(R.id.fragment_edit_business_card_circle_image_view).performClick();
        RecyclerView uploaded = waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_images_recycler);
        waitFor(() -> uploaded.getAdapter() != null);
        rows(uploaded).get(0).performClick();
        waitForTop(main, EditBusinessCardFragment.class);
        String url = main.getString(R.string.server_url) + "images/" + image[0];
        waitFor(() -> url.equals(User.getCurrentUser().getImage()));
        assertEquals(url, call("GET", "api/profile/initiateSession", token(), "").getJSONObject("user").getString("image"));
        waitFor(() -> shown(main.findViewById(R.id.fragment_drawer_profile_image)));
    }

    @Test
    public void regionsAreCheckedUncheckedChosenAllAndSaved() throws Exception {
        MainActivity main = startWith(token -> call("POST", "api/profile/updatePersonalDetails", token, "name=Dana Cohen&address=Tel Aviv&kmPrice=1.5&gender=0&category=&regionIds=12,41&"));
        click(main, R.id.fragment_drawer_profile_btn);
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_personal_data_btn).performClick();
        View details = waitForTop(main, PersonalDetailsFragment.class).getView();
        assertEquals("Haifa, Beer Sheva", text(details, R.id.fragment_personal_details_regions_text));
        details.findViewById(R.id.fragment_personal_details_update_regions_btn).performClick();
        View screen = waitForTop(main, RegionsFragment.class).getView();
        RecyclerView regions = screen.findViewById(R.id.fragment_regions_recycler);
        waitFor(() -> regions.getAdapter().getItemCount() == 4);

        rows(regions).get(0).findViewById(R.id.main_region_list_item_expand_container).performClick();
        List<View> north = subRegions(regions, 0);
        assertEquals(Arrays.asList(false, true, false), checked(north));
        north.get(0).findViewById(R.id.sub_region_list_item_check_box).performClick();
        north.get(1).findViewById(R.id.sub_region_list_item_check_box).performClick();
        rows(regions).get(1).findViewById(R.id.main_region_list_item_choose_all_btn).performClick();
        assertEquals(Arrays.asList(true, true, true), checked(subRegions(regions, 1)));
        rows(regions).get(3).findViewById(R.id.main_region_list_item_unchoose_all_btn).performClick();
        assertEquals(Arrays.asList(false, false, false), checked(subRegions(regions, 3)));
        assertEquals(Arrays.asList(true, false, false), checked(subRegions(regions, 0)));
        screen.findViewById(R.id.fragment_regions_save_btn).performClick();

        waitForTop(main, PersonalDetailsFragment.class);
        assertEquals("Upper Galilee, Tel Aviv, Sharon, Shfela", text(details, R.id.fragment_personal_details_regions_text));
        details.findViewById(R.id.fragment_personal_details_confirm_button).performClick();
        waitForTop(main, ProfileFragment.class);
        JSONArray saved = call("GET", "api/profile/initiateSession", token(), "").getJSONObject("user").getJSONArray("subRegions");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++)
            ids.add(saved.getJSONObject(i).getInt("id"));
        assertEquals(Arrays.asList(11, 21, 22, 23), ids);
    }

    static List<View> subRegions(RecyclerView regions, int region) {
        View row = rows(regions).get(region);
        assertEquals(View.VISIBLE, row.findViewById(R.id.main_region_list_item_sub_regions_recycler).getVisibility());
        return rows(row.findViewById(R.id.main_region_list_item_sub_regions_recycler));
    }

    static List<Boolean> checked(List<View> subRegionRows) {
        List<Boolean> out = new ArrayList<>();
        for (View row : subRegionRows)
            out.add(((CheckBox) row.findViewById(R.id.sub_region_list_item_check_box)).isChecked());
        return out;
    }

    @Test
    public void regionsFillOnTheMainThread() throws Exception {
        MainActivity main = startSignedIn();
        click(main, R.id.fragment_drawer_profile_btn);
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_personal_data_btn).performClick();
        waitForTop(main, PersonalDetailsFragment.class).getView().findViewById(R.id.fragment_personal_details_update_regions_btn).performClick();
        // The answer is in before the main thread runs: the list keeps what it showed till then.
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView regions = top(main).getView().findViewById(R.id.fragment_regions_recycler);
        requestsDone();
        assertEquals(0, regions.getAdapter().getItemCount());
        waitFor(() -> regions.getAdapter().getItemCount() == 4);
    }
}
