package com.ixrovio.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ixrovio.FakeCalendarProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.main.globals.DisplayImageFragment;
import com.ixrovio.main.globals.DisplayVideoFragment;
import com.ixrovio.main.globals.PickVideoFragment;
import com.ixrovio.main.globals.images.PickImageFragment;
import com.ixrovio.main.profile.fragments.EditBusinessCardFragment;
import com.ixrovio.main.profile.fragments.GalleryFragment;
import com.ixrovio.main.profile.fragments.ProfileFragment;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.models.Profile;
import com.ixrovio.util.services.UploadMediaService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ProfileTestSupport {

    /** The title on the top screen's own toolbar. */
    static String title(MainActivity main) {
        return String.valueOf(((Toolbar) top(main).getView().findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void galleriesAreCreatedOpenedRenamedDeletedAndTheMainOneOpens() throws Exception {
        MainActivity main = startSignedIn();
        click(main, R.id.fragment_drawer_profile_btn);
        GalleryFragment gallery = newGallery(main, "Weddings");
        assertEquals("גלריה Weddings", title(main));
        assertTrue(get("api/galleries?withMain=true&").contains("\"name\":\"גלריה Weddings\""));

        gallery.getView().findViewById(R.id.fragment_gallery_change_name_btn).performClick();
        answer(main, "Bar mitzvahs", main.getString(R.string.confirm));
        waitFor(() -> title(main).equals("גלריה Bar mitzvahs"));
        assertTrue(get("api/galleries?withMain=true&").contains("\"name\":\"גלריה Bar mitzvahs\""));

        gallery.getView().findViewById(R.id.fragment_gallery_delete_gallery_btn).performClick();
        ProfileFragment profile = waitForTop(main, ProfileFragment.class);
        assertFalse(get("api/galleries?withMain=true&").contains("Bar mitzvahs"));
        waitFor(() -> rows(profile.getView().findViewById(R.id.fragment_profile_galleries_recycler)).size() == 1);

        profile.getView().findViewById(R.id.fragment_profile_edit_business_card_btn).performClick();
        waitForTop(main, EditBusinessCardFragment.class).getView().findViewById(R.id.fragment_edit_business_card_edit_gallery_btn).performClick();
        View mainGallery = waitForTop(main, GalleryFragment.class).getView();
        waitFor(() -> mainGallery.findViewById(R.id.fragment_gallery_change_name_btn).getVisibility() == View.GONE);
        assertEquals(View.GONE, mainGallery.findViewById(R.id.fragment_gallery_delete_gallery_btn).getVisibility());
        assertEquals(View.VISIBLE, mainGallery.findViewById(R.id.fragment_gallery_no_photos_container).getVisibility());
    }

    @Test
    public void photosArePickedCroppedUploadedOrChosenFromThoseUploaded() throws Exception {
        MainActivity main = startSignedIn();
        click(main, R.id.fragment_drawer_profile_btn);
        GalleryFragment gallery = newGallery(main, "Weddings");
        gallery.getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_gallery_button).performClick();
        double used = Profile.getCurrentProfile().getUsedStorage();
        pickAndCrop(main, picture("wedding.png", Color.RED));
        waitForTop(main, GalleryFragment.class);
        runUploadService();
        RecyclerView photos = gallery.getView().findViewById(R.id.fragment_gallery_photos_recycler);
        waitFor(() -> photos.getAdapter().getItemCount() == 1);
        waitFor(() -> Profile.getCurrentProfile().getUsedStorage() > used);
        // Renamed once back from add photo: the gallery's own toolbar shows the new name.
        gallery.getView().findViewById(R.id.fragment_gallery_change_name_btn).performClick();
        answer(main, "Big weddings", main.getString(R.string.confirm));
        waitFor(() -> title(main).equals("גלריה Big weddings"));
        assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.fragment_gallery_photos_container).getVisibility());
        JSONArray media = new JSONArray(get("api/media?mediaType=image&"));
        assertEquals(1, media.length());
        assertTrue(get("api/galleries/" + idOf(main) + "?").contains("\"id\":" + media.getJSONObject(0).getInt("id")));

        main.onBackPressed();
        GalleryFragment parties = newGallery(main, "Parties");
        parties.getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        View pick = waitForTop(main, PickImageFragment.class).getView();
        RecyclerView uploaded = pick.findViewById(R.id.fragment_pick_image_images_recycler);
        waitFor(() -> uploaded.getAdapter() != null);
        rows(uploaded).get(0).performClick();
        pick.findViewById(R.id.fragment_pick_image_upload_selected_btn).performClick();
        waitForTop(main, GalleryFragment.class);
        runUploadService();
        RecyclerView partyPhotos = parties.getView().findViewById(R.id.fragment_gallery_photos_recycler);
        waitFor(() -> partyPhotos.getAdapter().getItemCount() == 1);
        assertTrue(get("api/galleries/" + idOf(main) + "?").contains("\"id\":" + media.getJSONObject(0).getInt("id")));
    }

    @Test
    public void videosArePickedAndUploadedWithThumbnailOrChosenFromThoseUploaded() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedVideos.class, "com.ixrovio.test.videos");
        PickedVideos.path = video("party.mp4").getAbsolutePath();
        MainActivity main = startWith(token -> call("POST", "api/galleries", token, "name=Parties&"));
        GalleryFragment gallery = openGallery(main, 2, 1);
        gallery.getView().findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        waitForTop(main, PickVideoFragment.class).getView().findViewById(R.id.fragment_pick_video_gallery_button).performClick();
        answerActivity(main, new Intent().setData(PickedVideos.URI));
        later(300);
        answer(main, null, main.getString(R.string.ok));
        waitForTop(main, GalleryFragment.class);
        runUploadService();
        RecyclerView videos = gallery.getView().findViewById(R.id.fragment_gallery_videos_recycler);
        waitFor(() -> videos.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, rows(videos).get(0).findViewById(R.id.image_list_item_play_image).getVisibility());
        JSONObject video = new JSONArray(get("api/media?mediaType=video&")).getJSONObject(0);
        assertTrue(video.getInt("thumbnailId") > 0);
        assertTrue(get("images/" + video.getInt("id")).startsWith("not really an mp4"));

        main.onBackPressed();
        GalleryFragment shows = newGallery(main, "Shows");
        shows.getView().findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        View pick = waitForTop(main, PickVideoFragment.class).getView();
        RecyclerView uploaded = pick.findViewById(R.id.fragment_pick_video_videos_recycler);
        waitFor(() -> uploaded.getVisibility() == View.VISIBLE);
        rows(uploaded).get(0).performClick();
        pick.findViewById(R.id.fragment_pick_video_upload_selected_btn).performClick();
        waitForTop(main, GalleryFragment.class);
        runUploadService();
        RecyclerView showVideos = shows.getView().findViewById(R.id.fragment_gallery_videos_recycler);
        waitFor(() -> showVideos.getAdapter().getItemCount() == 1);
        assertTrue(get("api/galleries/" + idOf(main) + "?").contains("\"thumbnailId\":" + video.getInt("thumbnailId")));
    }

    @Test
    public void imageShowsFullScreenVideoPlaysAndMediaIsDeleted() throws Exception {
        int[] ids = new int[3];
        MainActivity main = startWith(token -> {
            ids[0] = call("POST", "api/galleries", token, "name=Show&").getInt("id");
            ids[1] = upload(token, "api/galleries/" + ids[0] + "/add/image", "a.jpg", png()).getJSONArray("media").getJSONObject(0).getInt("id");
            ids[2] = upload(token, "api/galleries/" + ids[0] + "/add/video", "v.mp4", "video bytes".getBytes("UTF-8")).getJSONArray("media").getJSONObject(1).getInt("id");
            upload(token, "api/media/" + ids[2] + "/" + ids[0] + "/addThumbnail", "t.jpg", png());
        });
        View gallery = openGallery(main, 2, 1).getView();
        RecyclerView photos = gallery.findViewById(R.id.fragment_gallery_photos_recycler), videos = gallery.findViewById(R.id.fragment_gallery_videos_recycler);
        waitFor(() -> photos.getAdapter().getItemCount() == 1 && videos.getAdapter().getItemCount() == 1);

        rows(photos).get(0).performClick();
        RecyclerView slider = waitForTop(main, DisplayImageFragment.class).getView().findViewById(R.id.fragment_display_image_images_recycler);
        ImageView full = rows(slider).get(0).findViewById(R.id.image_slider_list_item_image);
        waitFor(() -> shown(full));
        main.onBackPressed();

        waitForTop(main, GalleryFragment.class);
        rows(videos).get(0).performClick();
        SimpleExoPlayerView playerView = waitForTop(main, DisplayVideoFragment.class).getView().findViewById(R.id.exo_player_view);
        waitFor(() -> playerView.getPlayer() != null && playerView.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY);
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        Field source = SimpleExoPlayer.class.getDeclaredField("mediaSource");
        source.setAccessible(true);
        assertEquals(main.getString(R.string.server_url) + "images/" + ids[2], ((MediaSource) source.get(playerView.getPlayer())).getUri().toString());
        main.onBackPressed();

        waitForTop(main, GalleryFragment.class);
        rows(photos).get(0).performLongClick();
        answer(main, null, main.getString(R.string.yes));
        waitFor(() -> photos.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, gallery.findViewById(R.id.fragment_gallery_photos_container).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.fragment_gallery_no_photos_container).getVisibility());
        JSONArray media = new JSONObject(get("api/galleries/" + ids[0] + "?")).getJSONArray("media");
        assertEquals(1, media.length());
        assertEquals(ids[2], media.getJSONObject(0).getInt("id"));
    }

    @Test
    public void uploadPastTheStorageGets507AndTheOutOfSpaceNotice() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] gallery = new int[1];
        MainActivity main = startWith(token -> gallery[0] = call("POST", "api/galleries", token, "name=Full&").getInt("id"));
        BackendServer.get().account(email).storageAmount = 100;
        double used = Profile.getCurrentProfile().getUsedStorage();
        openGallery(main, 2, 1).getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_gallery_button).performClick();
        pickAndCrop(main, picture("big.png", Color.BLUE));
        runUploadService();
        assertOutOfSpaceNotice(main);
        // A refused upload is not counted as used storage.
        assertEquals(used, Profile.getCurrentProfile().getUsedStorage(), 0);
        assertEquals("[]", get("api/media?"));
        assertEquals(0, new JSONObject(get("api/galleries/" + gallery[0] + "?")).getJSONArray("media").length());
    }

    @Test
    public void existingMediaNeedNoStorageWhileANewVideoPastItGets507() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedVideos.class, "com.ixrovio.test.videos");
        PickedVideos.path = video("new.mp4").getAbsolutePath();
        int[] ids = new int[2];
        MainActivity main = startWith(token -> {
            int old = call("POST", "api/galleries", token, "name=Old&").getInt("id");
            ids[0] = call("POST", "api/galleries", token, "name=New&").getInt("id");
            ids[1] = upload(token, "api/galleries/" + old + "/add/image", "a.jpg", png()).getJSONArray("media").getJSONObject(0).getInt("id");
        });
        BackendServer.get().account(email).storageAmount = png().length;
        View gallery = openGallery(main, 3, 2).getView();
        gallery.findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        RecyclerView uploaded = waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_images_recycler);
        waitFor(() -> uploaded.getAdapter() != null);
        rows(uploaded).get(0).performLongClick();
        waitForTop(main, GalleryFragment.class);
        RecyclerView photos = gallery.findViewById(R.id.fragment_gallery_photos_recycler);
        waitFor(() -> photos.getAdapter().getItemCount() == 1);
        assertTrue(get("api/galleries/" + ids[0] + "?").contains("\"id\":" + ids[1]));

        gallery.findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        waitForTop(main, PickVideoFragment.class).getView().findViewById(R.id.fragment_pick_video_gallery_button).performClick();
        answerActivity(main, new Intent().setData(PickedVideos.URI));
        later(300);
        answer(main, null, main.getString(R.string.ok));
        runUploadService();
        assertOutOfSpaceNotice(main);
        assertEquals("[]", get("api/media?mediaType=video&"));
        assertEquals(0, ((RecyclerView) gallery.findViewById(R.id.fragment_gallery_videos_recycler)).getAdapter().getItemCount());
    }

    /**
     * Uploads started while an earlier one is still on its way, as the phone hands them to the one
     * running service: each answer goes to its own gallery, or to the profile.
     */
    @Test
    public void uploadsStartedTogetherKeepTheirOwnGalleryOrTheProfile() throws Exception {
        int[] ids = new int[2];
        startWith(token -> {
            ids[0] = call("POST", "api/galleries", token, "name=Weddings&").getInt("id");
            ids[1] = call("POST", "api/galleries", token, "name=Shows&").getInt("id");
        });
        ServiceController<UploadMediaService> service = Robolectric.buildService(UploadMediaService.class).create();
        // The stand-in answers one request at a time: held here, it answers none before all three are started.
        synchronized (BackendServer.get()) {
            service.withIntent(uploadIntent(UploadMediaService.UPLOAD_VIDEO, ids[0]).putExtra(UploadMediaService.VIDEO_URI, video("a.mp4").getAbsolutePath())).startCommand(0, 1);
            service.withIntent(uploadIntent(UploadMediaService.UPLOAD_IMAGE, 0).putExtra(UploadMediaService.FILE_PATH, picture("me.png", Color.RED).getAbsolutePath())).startCommand(0, 2);
            service.withIntent(uploadIntent(UploadMediaService.UPLOAD_VIDEO, ids[1]).putExtra(UploadMediaService.VIDEO_URI, video("b.mp4").getAbsolutePath())).startCommand(0, 3);
        }
        waitFor(() -> broadcasts("UPDATE_GALLERY").size() + broadcasts("USER_IMAGE_UPDATE").size() == 3);
        assertEquals(1, broadcasts("USER_IMAGE_UPDATE").size());
        Set<Integer> galleries = new HashSet<>();
        for (Intent update : broadcasts("UPDATE_GALLERY"))
            galleries.add(new JSONObject(update.getStringExtra("gallery")).getInt("id"));
        assertEquals(new HashSet<>(Arrays.asList(ids[0], ids[1])), galleries);
    }

    /** A video the phone can't take a frame of is not uploaded, and the user is told. */
    @Test
    public void videoWithoutAFrameIsNotUploadedAndTheUserIsTold() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedVideos.class, "com.ixrovio.test.videos");
        File broken = new File(app().getCacheDir(), "broken.mp4");
        Files.write(broken.toPath(), "no frame in here".getBytes("UTF-8"));
        PickedVideos.path = broken.getAbsolutePath();
        MainActivity main = startWith(token -> call("POST", "api/galleries", token, "name=Parties&"));
        openGallery(main, 2, 1).getView().findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        waitForTop(main, PickVideoFragment.class).getView().findViewById(R.id.fragment_pick_video_gallery_button).performClick();
        answerActivity(main, new Intent().setData(PickedVideos.URI));
        later(300);
        answer(main, null, main.getString(R.string.ok));
        runUploadService();
        waitFor(() -> !broadcasts("toast_message").isEmpty());
        assertEquals(main.getString(R.string.there_problem_try_again_later), broadcasts("toast_message").get(0).getStringExtra("message"));
        assertEquals("[]", get("api/media?mediaType=video&"));
    }

    static Intent uploadIntent(int type, int galleryId) {
        return new Intent(app(), UploadMediaService.class).putExtra(UploadMediaService.SERVICE_TYPE, type).putExtra(UploadMediaService.GALLERY_ID, galleryId);
    }

    /** The broadcasts the app sent with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents())
            if (action.equals(sent.getAction()))
                out.add(sent);
        return out;
    }

    static GalleryFragment openGallery(MainActivity main, int galleries, int index) {
        click(main, R.id.fragment_drawer_profile_btn);
        RecyclerView list = waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_galleries_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == galleries);
        rows(list).get(index).performClick();
        return waitForTop(main, GalleryFragment.class);
    }

    /** Adds a gallery from the profile's name dialog; the app opens it. */
    static GalleryFragment newGallery(MainActivity main, String name) {
        waitForTop(main, ProfileFragment.class).getView().findViewById(R.id.fragment_profile_add_gallery_btn).performClick();
        answer(main, name, main.getString(R.string.add));
        return waitForTop(main, GalleryFragment.class);
    }

    static void assertOutOfSpaceNotice(MainActivity main) {
        View notice = dialog(main).getDialog().getWindow().getDecorView();
        assertTrue(views(notice, TextView.class).stream().anyMatch(t -> t.getText().toString().equals(main.getString(R.string.storage_ran_out))));
    }

    /** The id of the gallery on screen, as the server lists it by name. */
    static int idOf(MainActivity main) throws Exception {
        JSONArray all = new JSONArray(get("api/galleries?withMain=true&"));
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("name").equals(title(main)))
                return all.getJSONObject(i).getInt("id");
        throw new AssertionError("no gallery " + title(main));
    }

    @Test
    public void listsFillOnTheMainThreadAndQuickDeletesRemoveTheirOwnPhotos() throws Exception {
        int[] id = new int[1];
        MainActivity main = startWith(token -> {
            id[0] = call("POST", "api/galleries", token, "name=Show&").getInt("id");
            upload(token, "api/galleries/" + id[0] + "/add/image", "a.jpg", png());
            upload(token, "api/galleries/" + id[0] + "/add/image", "b.jpg", png());
            int video = upload(token, "api/galleries/" + id[0] + "/add/video", "v.mp4", "video bytes".getBytes("UTF-8")).getJSONArray("media").getJSONObject(2).getInt("id");
            upload(token, "api/media/" + video + "/" + id[0] + "/addThumbnail", "t.jpg", png());
        });
        // The answers are in before the main thread runs: the lists keep what they showed till then.
        main.findViewById(R.id.fragment_drawer_profile_btn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = top(main).getView().findViewById(R.id.fragment_profile_galleries_recycler);
        requestsDone();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        rows(list).get(1).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView photos = top(main).getView().findViewById(R.id.fragment_gallery_photos_recycler), videos = top(main).getView().findViewById(R.id.fragment_gallery_videos_recycler);
        int[] notified = new int[1];
        videos.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified[0]++;
            }
        });
        requestsDone();
        assertEquals(0, photos.getAdapter().getItemCount() + videos.getAdapter().getItemCount());
        waitFor(() -> photos.getAdapter().getItemCount() == 2 && videos.getAdapter().getItemCount() == 1);
        assertEquals(1, notified[0]);

        // The second photo is long-pressed before the first one's delete is answered.
        List<View> shown = rows(photos);
        shown.get(0).performLongClick();
        press(main, main.getString(R.string.yes));
        shown.get(1).performLongClick();
        answer(main, null, main.getString(R.string.yes));
        waitFor(() -> photos.getAdapter().getItemCount() == 0);
        assertEquals(1, new JSONObject(get("api/galleries/" + id[0] + "?")).getJSONArray("media").length());
    }

    /** A picture that can't be shown drops its own row, also when an upload has rebound the rows meanwhile; one loader serves all rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatFailsDropsItsOwnRowThroughOneLoader() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith(token -> {
            int id = call("POST", "api/galleries", token, "name=Show&").getInt("id");
            upload(token, "api/galleries/" + id + "/add/image", "bad.jpg", "not a picture".getBytes("UTF-8"));
            upload(token, "api/galleries/" + id + "/add/image", "good.jpg", png());
        });
        long loaders = dispatchers();
        GalleryFragment gallery = openGallery(main, 2, 1);
        RecyclerView photos = gallery.getView().findViewById(R.id.fragment_gallery_photos_recycler);
        waitFor(() -> photos.getAdapter().getItemCount() == 2);
        rows(photos);
        assertTrue(dispatchers() - loaders <= 1);

        // Pictures arrive as the clock moves on, after the upload rebinds the rows.
        gallery.getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_gallery_button).performClick();
        pickAndCrop(main, picture("new.png", Color.RED));
        waitForTop(main, GalleryFragment.class);
        runUploadService();
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        rows(photos);
        waitFor(() -> {
            later(100);
            return photos.getAdapter().getItemCount() == 2 && rows(photos).stream().allMatch(r -> shown(r.findViewById(R.id.image_list_item_image)));
        });
    }

    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher") && t.isAlive()).count();
    }

    /** Uploaded videos reach the pick grid on the main thread, where the grid reads them. */
    @Test
    public void uploadedVideosFillThePickGridOnTheMainThread() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith(token -> {
            int g = call("POST", "api/galleries", token, "name=Parties&").getInt("id");
            int v = upload(token, "api/galleries/" + g + "/add/video", "v.mp4", "video bytes".getBytes("UTF-8")).getJSONArray("media").getJSONObject(0).getInt("id");
            upload(token, "api/media/" + v + "/" + g + "/addThumbnail", "t.jpg", png());
        });
        openGallery(main, 2, 1).getView().findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        RecyclerView grid = top(main).getView().findViewById(R.id.fragment_pick_video_videos_recycler);
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof HttpRequest && t.isAlive()))
            Thread.sleep(20);
        // The reply is in, but the main thread has not run yet: the grid's list is still what the grid was told.
        assertEquals(0, grid.getAdapter().getItemCount());
        waitFor(() -> rows(grid).size() == 1);
    }

    /** A picked video that its app gives no row for is not uploaded, nor reported as uploading. */
    @Test
    public void pickedVideoWithoutARowIsNotUploaded() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith(token -> call("POST", "api/galleries", token, "name=Parties&"));
        openGallery(main, 2, 1).getView().findViewById(R.id.fragment_gallery_add_video_btn).performClick();
        waitForTop(main, PickVideoFragment.class).getView().findViewById(R.id.fragment_pick_video_gallery_button).performClick();
        answerActivity(main, new Intent().setData(Uri.parse("content://com.ixrovio.test.none/video/1")));
        later(300);
        assertTrue(top(main) instanceof PickVideoFragment);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** A photo taken while the system recreated the app (as after it was killed) still goes on to the cropper. */
    @Test
    public void cameraPhotoGoesToTheCropperAfterTheAppIsRecreated() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        email = signIn();
        call("POST", "api/galleries", token(), "name=Studio&");
        app().getSharedPreferences(app().getString(R.string.prefs_file), 0).edit()
                .putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
        // The home screen's calendar request is answered first, as the phone asks for one at a time.
        FakeCalendarProvider.answerPermissionRequest(controller.get(), false);
        openGallery(controller.get(), 2, 1).getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        waitForTop(controller.get(), PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_camera_button).performClick();
        ShadowActivity.IntentForResult camera = lastForResult(controller.get());
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), lastForResult(controller.get()).intent.getData());
    }

    /** The uploaded photos' grid loads through the app's one image loader, and each row shows its own photo's selection. */
    @Test
    public void photoGridSharesTheLoaderAndKeepsSelectionsWhileScrolling() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith(token -> {
            call("POST", "api/galleries", token, "name=New&");
            int old = call("POST", "api/galleries", token, "name=Old&").getInt("id");
            for (int i = 0; i < 12; i++)
                upload(token, "api/galleries/" + old + "/add/image", i + ".png", png());
        });
        openGallery(main, 3, 1).getView().findViewById(R.id.fragment_gallery_add_photo_btn).performClick();
        long loaders = dispatchers();
        RecyclerView grid = waitForTop(main, PickImageFragment.class).getView().findViewById(R.id.fragment_pick_image_images_recycler);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        later(100);
        assertEquals(loaders, dispatchers());
        grid.getChildAt(0).performClick();
        for (int dy : new int[]{300, 300, 300, 300, 300, -300, -300, -300, -300, -300}) {
            grid.scrollBy(0, dy);
            later(20);
            for (int i = 0; i < grid.getChildCount(); i++)
                assertEquals(grid.getChildAdapterPosition(grid.getChildAt(i)) == 0 ? View.VISIBLE : View.GONE,
                        grid.getChildAt(i).findViewById(R.id.image_list_item_2_selected_container).getVisibility());
        }
    }

    /** The last activity the app started for a result; permission requests are passed over. */
    static ShadowActivity.IntentForResult lastForResult(MainActivity main) {
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
                last = r;
        return last;
    }
}
