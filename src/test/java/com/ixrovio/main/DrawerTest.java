package com.ixrovio.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.main.business_contacts.BusinessContactsFragment;
import com.ixrovio.main.customers.CustomersFragment;
import com.ixrovio.main.drawer.fragments.MediaFragment;
import com.ixrovio.main.globals.DisplayImageFragment;
import com.ixrovio.main.globals.DisplayVideoFragment;
import com.ixrovio.main.places.fragments.PlacesFragment;
import com.ixrovio.main.profile.fragments.MessagesFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.main.settings.fragments.SettingsFragment;
import com.ixrovio.main.suppliers.fragments.SuppliersFragment;
import com.ixrovio.util.models.Profile;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends MainScreenSupport {

    static View drawer(MainActivity main) {
        return fragmentIn(main, R.id.activity_main_drawer_frame_layout).getView();
    }

    static boolean highlighted(View root, int id) {
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor() == Color.parseColor("#aaaaaa");
    }

    @Test
    public void drawerShowsTheUserAndOpensTheScreens() throws Exception {
        String email = signIn();
        upload("api/profile/uploadMainImage", "me.png", PNG);
        MainActivity main = open();
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View d = drawer(main);
        assertTrue("Home highlighted from the start", highlighted(d, R.id.fragment_drawer_home_btn));
        assertEquals("Dana Cohen", text(d, R.id.fragment_drawer_name_text));
        assertEquals(email, text(d, R.id.fragment_drawer_email_text));
        assertEquals("0%", text(d, R.id.fragment_drawer_storage_left_text));
        assertEquals("Total storage: 104MB", text(d, R.id.fragment_drawer_total_storage_text_view));
        assertEquals("2", text(d, R.id.fragment_drawer_unread_messages_number_text));
        assertEquals(View.VISIBLE, d.findViewById(R.id.fragment_drawer_unread_messages_number_text).getVisibility());
        ImageView image = d.findViewById(R.id.fragment_drawer_profile_image);
        waitLoaded(image);

        Object[][] buttons = {{R.id.fragment_drawer_customers_btn, CustomersFragment.class, true},
                {R.id.fragment_drawer_business_relations_btn, BusinessContactsFragment.class, true},
                {R.id.fragment_drawer_profile_btn, ProfileFragment.class, true},
                {R.id.fragment_drawer_settings_btn, SettingsFragment.class, true},
                {R.id.fragment_drawer_messages_btn, MessagesFragment.class, false},
                {R.id.fragment_drawer_storage_btn, MediaFragment.class, false},
                {R.id.fragment_drawer_places_btn, PlacesFragment.class, false},
                {R.id.fragment_drawer_suppliers_btn, SuppliersFragment.class, false},
                {R.id.fragment_drawer_home_btn, DashboardFragmentV2.class, true}};
        for (Object[] b : buttons) {
            View button = d.findViewById((int) b[0]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            waitTop(main, (Class<?>) b[1]);
            if ((boolean) b[2])
                assertTrue(b[1] + " highlighted", highlighted(d, (int) b[0]));
        }
        assertFalse(highlighted(d, R.id.fragment_drawer_customers_btn));
    }

    @Test
    public void adRequestRatingAndSupport() throws Exception {
        MainActivity main = startSignedIn();
        View d = drawer(main);
        d.findViewById(R.id.fragment_drawer_advertise_btn).performClick();
        tap(dialog(main), s(R.string.yes));
        tap(dialog(main), s(R.string.ok));
        d.findViewById(R.id.fragment_drawer_advertise_btn).performClick();
        tap(dialog(main), s(R.string.yes));
        assertTrue(findText(view(dialog(main)), s(R.string.request_being_handled)) != null);
        tap(dialog(main), s(R.string.close));

        d.findViewById(R.id.fragment_drawer_rating_btn).performClick();
        assertEquals("market://details?id=com.ixrovio", started(main, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        d.findViewById(R.id.fragment_drawer_support_btn).performClick();
        Intent mail = started(main, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support%40example.com"));
    }

    @Test
    public void storageListsOpensAndDeletesMedia() throws Exception {
        signIn();
        int gallery = call("POST", "api/galleries", token(), "name=Work&").getInt("id");
        int image = upload("api/galleries/" + gallery + "/add/image", "big.jpg", new byte[3000000]).getJSONArray("media").getJSONObject(0).getInt("id");
        int video = upload("api/galleries/" + gallery + "/add/video", "clip.mp4", new byte[1000]).getJSONArray("media").getJSONObject(1).getInt("id");
        upload("api/media/" + video + "/addThumbnail", "thumb.jpg", PNG);
        MainActivity main = open();
        View d = drawer(main);
        assertEquals("2%", text(d, R.id.fragment_drawer_storage_left_text));
        d.findViewById(R.id.fragment_drawer_storage_btn).performClick();
        MediaFragment media = waitTop(main, MediaFragment.class);
        RecyclerView list = media.getView().findViewById(R.id.fragment_media_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(s(R.string.image), text(row(list, 0), R.id.media_list_item_type_text));
        assertEquals(s(R.string.video), text(row(list, 1), R.id.media_list_item_type_text));

        row(list, 0).findViewById(R.id.media_list_item_container).performClick();
        waitTop(main, DisplayImageFragment.class);
        main.onBackPressed();
        waitTop(main, MediaFragment.class);
        row(list, 1).findViewById(R.id.media_list_item_container).performClick();
        waitTop(main, DisplayVideoFragment.class);
        main.onBackPressed();
        waitTop(main, MediaFragment.class);

        row(list, 0).findViewById(R.id.media_list_item_delete_btn).performClick();
        tap(dialog(main), s(R.string.yes));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        waitFor(() -> text(d, R.id.fragment_drawer_storage_left_text).equals("0%"));
        assertTrue(Profile.getCurrentProfile().getUsedStorage() < 10000);
        assertEquals(404, call("GET", "images/" + image, null, "").getInt("httpStatus"));
    }

    @Test
    public void logoutClearsTheSessionAndStartsOver() throws Exception {
        MainActivity main = startSignedIn();
        String token = token();
        drawer(main).findViewById(R.id.fragment_drawer_logout_button).performClick();
        tap(dialog(main), s(R.string.yes));
        started(main, i -> i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName()));
        assertTrue(main.isFinishing());
        assertNull(token());
        assertNull(User.getCurrentUser());
        assertNull(Profile.getCurrentProfile());
        assertEquals(401, call("GET", "api/profile/initiateSession", token, "").getInt("httpStatus"));
    }

    @Test
    public void totalStorageAboveTwoGigabytes() throws Exception {
        String email = signIn();
        BackendServer.get().account(email).storageAmount = 5000000000L;
        assertEquals("Total storage: 5000MB", text(drawer(open()), R.id.fragment_drawer_total_storage_text_view));
    }

    /** The list fills on the main thread; the confirmed item is the one taken off, though its row scrolled away before the reply. */
    @Test
    public void mediaListFillsAndDeletesTheConfirmedItemAfterItsRowScrolledAway() throws Exception {
        signIn();
        int gallery = call("POST", "api/galleries", token(), "name=Work&").getInt("id");
        upload("api/galleries/" + gallery + "/add/video", "clip.mp4", new byte[1000]);
        for (int i = 0; i < 11; i++)
            upload("api/galleries/" + gallery + "/add/image", i + ".png", PNG);
        MainActivity main = open();
        drawer(main).findViewById(R.id.fragment_drawer_storage_btn).performClick();
        RecyclerView list = top(main).getView().findViewById(R.id.fragment_media_recycler);
        requestsDone();
        // The reply is in, but the main thread has not run yet: the list is still what the adapter was told.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        row(list, 0).findViewById(R.id.media_list_item_delete_btn).performClick();
        findText(view(dialog(main)), s(R.string.yes)).performClick();
        // Scrolled to the end before the main thread handles the reply.
        list.scrollToPosition(11);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        for (int i = 0; i < 11; i++)
            assertEquals(s(R.string.image), text(row(list, i), R.id.media_list_item_type_text));
    }

    /** The viewers show their item again when the system recreates the app; leaving the video stops its player. */
    @Test
    public void viewersSurviveRecreationAndLeavingTheVideoStopsIt() throws Exception {
        signIn();
        int gallery = call("POST", "api/galleries", token(), "name=Work&").getInt("id");
        upload("api/galleries/" + gallery + "/add/image", "a.png", PNG);
        int video = upload("api/galleries/" + gallery + "/add/video", "clip.mp4", new byte[1000]).getJSONArray("media").getJSONObject(1).getInt("id");
        upload("api/media/" + video + "/addThumbnail", "thumb.jpg", PNG);
        prefs().edit().putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
        // The home screen's calendar request is answered first, as the phone asks for one at a time.
        FakeCalendarProvider.answerPermissionRequest(app.get(), false);
        drawer(app.get()).findViewById(R.id.fragment_drawer_storage_btn).performClick();
        for (int i = 0; i < 2; i++) {
            RecyclerView list = waitTop(app.get(), MediaFragment.class).getView().findViewById(R.id.fragment_media_recycler);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            row(list, i).findViewById(R.id.media_list_item_container).performClick();
            waitTop(app.get(), (Class<?>) (i == 0 ? DisplayImageFragment.class : DisplayVideoFragment.class));
            app.recreate();
            FakeCalendarProvider.answerPermissionRequest(app.get(), false);
            // The recreated activity puts its home screen on top; back shows the restored viewer.
            app.get().onBackPressed();
            if (i == 0) {
                RecyclerView slider = waitTop(app.get(), DisplayImageFragment.class).getView().findViewById(R.id.fragment_display_image_images_recycler);
                waitLoaded(row(slider, 0).findViewById(R.id.image_slider_list_item_image));
                app.get().onBackPressed();
            }
        }
        SimpleExoPlayerView player = waitTop(app.get(), DisplayVideoFragment.class).getView().findViewById(R.id.exo_player_view);
        waitFor(() -> player.getPlayer() != null && player.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY);
        app.get().onBackPressed();
        waitTop(app.get(), MediaFragment.class);
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlayer().getPlaybackState());
    }
}
