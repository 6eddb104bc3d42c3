package com.ixrovio.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.customers.NewCustomerFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends MainScreenSupport {

    static void alert(MainActivity main, int text) {
        DialogManager d = dialog(main);
        assertNotNull(findText(view(d), s(text)));
        tap(d, s(R.string.close));
    }

    @Test
    public void broadcastsShowTheirNotices() throws Exception {
        MainActivity main = startSignedIn();
        View drawer = DrawerTest.drawer(main);
        main.sendBroadcast(new Intent("toast_message").putExtra("message", "Customer saved"));
        waitFor(() -> findText(main.getWindow().getDecorView(), "Customer saved") != null);
        main.sendBroadcast(new Intent("storage_use_75_percent"));
        alert(main, R.string.storage_about_run_empty);
        main.sendBroadcast(new Intent("out_of_space"));
        alert(main, R.string.context_to_expand_storage);

        Profile.getCurrentProfile().setUsedStorage(80000000);
        main.sendBroadcast(new Intent("toast_message"));
        waitFor(() -> text(drawer, R.id.fragment_drawer_storage_left_text).equals("76%"));

        String image = upload("api/profile/uploadMainImage", "me.png", PNG).getString("image");
        ImageView profileImage = drawer.findViewById(R.id.fragment_drawer_profile_image);
        main.sendBroadcast(new Intent("USER_IMAGE_UPDATE").putExtra("userImage", image));
        waitLoaded(profileImage);
    }

    /** Saved personal details reach the drawer through the one profile_update broadcast. */
    @Test
    public void savedPersonalDetailsRefreshTheDrawer() throws Exception {
        MainActivity main = startSignedIn();
        View drawer = DrawerTest.drawer(main);
        drawer.findViewById(R.id.fragment_drawer_profile_btn).performClick();
        waitTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_edit_personal_data_btn).performClick();
        View form = waitTop(main, PersonalDetailsFragment.class).getView();
        EditText name = form.findViewById(R.id.fragment_personal_details_name_edit_text);
        waitFor(() -> name.getText().toString().equals("Dana Cohen"));
        name.setText("Dana Levi");
        form.findViewById(R.id.fragment_personal_details_confirm_button).performClick();
        waitFor(() -> text(drawer, R.id.fragment_drawer_name_text).equals("Dana Levi"));
    }

    /** Permission result 9 (the new-customer form's contacts button) opens the contact picker once. */
    @Test
    public void contactsGrantOpensThePickerOnce() throws Exception {
        MainActivity main = startSignedIn();
        DrawerTest.drawer(main).findViewById(R.id.fragment_drawer_customers_btn).performClick();
        waitTop(main, CustomersFragment.class).getView().findViewById(R.id.fragment_customers_create_new_customer_btn).performClick();
        waitTop(main, NewCustomerFragment.class).getView().findViewById(R.id.fragment_new_customer_contacts_image).performClick();
        assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        int pickers = 0;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            pickers += Intent.ACTION_PICK.equals(i.getAction()) ? 1 : 0;
        assertEquals(1, pickers);
    }
}
