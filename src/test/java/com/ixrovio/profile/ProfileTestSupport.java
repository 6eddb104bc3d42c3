package com.ixrovio.profile;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.services.UploadMediaService;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the profile, gallery and message tests: screens, dialogs, lists and the phone's files. */
public abstract class ProfileTestSupport extends AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * FileProvider keeps the roots it read in a static cache; each test has new storage dirs, as a
     * phone keeps one set, so the cache is emptied between tests.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The e-mail of the account startWith made. */
    static String email;

    interface Setup {
        void run(String token) throws Exception;
    }

    /** Like startSignedIn, with data set up on the server (as others would make it) before the app starts. */
    static MainActivity startWith(Setup setup) throws Exception {
        email = signIn();
        setup.run(token());
        app().getSharedPreferences(app().getString(R.string.prefs_file), 0).edit()
                .putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        return startFromSplash(MainActivity.class);
    }

    /** The signed-in phone's token. */
    static String token() {
        return app().getSharedPreferences(app().getString(R.string.prefs_file), 0).getString(app().getString(R.string.token), null);
    }

    /** What the stand-in answers to a signed-in GET, e.g. a JSON array. */
    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/" + path).openConnection();
        c.addRequestProperty("Authorization", "Token " + token());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Sets up a file on the stand-in as the app's multipart upload sends it (part "image"). */
    static JSONObject upload(String token, String path, String fileName, byte[] bytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.addRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=XyZ");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
            os.write(bytes);
            os.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    static byte[] png() throws Exception {
        return java.nio.file.Files.readAllBytes(picture("setup.png", 0xff00aa00).toPath());
    }

    /** The screen on top of MainActivity's frame. */
    static Fragment top(MainActivity main) {
        return fragmentIn(main, R.id.activity_main_frame_layout);
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Waits for a screen of this class on top. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForTop(MainActivity main, Class<T> type) {
        waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null);
        return (T) top(main);
    }

    /** The newest dialog shown on the activity. */
    static DialogFragment dialog(MainActivity main) {
        waitFor(() -> lastDialog(main) != null);
        return lastDialog(main);
    }

    private static DialogFragment lastDialog(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                found = (DialogFragment) f;
        return found;
    }

    /** Types into a dialog's field (if given) and presses its button with this text. */
    static void answer(MainActivity main, String input, String button) {
        View root = dialog(main).getDialog().getWindow().getDecorView();
        if (input != null)
            views(root, EditText.class).get(0).setText(input);
        for (Button b : views(root, Button.class))
            if (b.getText().toString().equals(button)) {
                b.performClick();
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no button " + button);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add((T) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Lays the list out as a tall screen would and returns its rows. */
    static List<View> rows(RecyclerView list) {
        waitFor(() -> true);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(list.getChildAt(i));
        return out;
    }

    /** A small picture as the camera or the gallery leaves it on the phone. */
    static File picture(String name, int color) throws Exception {
        File f = new File(app().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Hands the answer of the activity the app started for a result (the phone's picker, camera or cropper). */
    static void answerActivity(MainActivity main, Intent data) {
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        waitFor(() -> true);
    }

    /** The gallery picker returns the picture, then android-crop does its part. */
    static void pickAndCrop(MainActivity main, File picture) throws Exception {
        answerActivity(main, new Intent().setData(Uri.fromFile(picture)));
        crop(main);
    }

    /** The camera writes its photo to the output it was given, then android-crop does its part. */
    static void shootAndCrop(MainActivity main) throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        writePicture(shadowOf(main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40);
        answerActivity(main, null);
        crop(main);
    }

    /** android-crop writes the square to the output it was given. */
    static void crop(MainActivity main) throws Exception {
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Uri out = shadowOf(main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(out, 30);
        answerActivity(main, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
    }

    private static void writePicture(Uri out, int size) throws Exception {
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Left open: closing a provider's stream needs java.io opened to Robolectric on this JDK.
        OutputStream os = app().getContentResolver().openOutputStream(out);
        square.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.flush();
    }

    /** The phone's media store as the video picker leaves it: the picked video's row, with its file path. */
    public static class PickedVideos extends ContentProvider {
        static final Uri URI = Uri.parse("content://com.ixrovio.test.videos/video/1");
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A few bytes as a recorded video, which the phone's decoder shows as one 320x240 frame. */
    static File video(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("not really an mp4, a stand-in for one".getBytes("UTF-8"));
        }
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3366cc);
        ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), 0, frame);
        return f;
    }

    /** Idles the main looper past the app's short delays. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        waitFor(() -> true);
    }

    /** Whether Picasso has put a picture in the view; its dispatcher batches results on the (paused) clock. */
    static boolean shown(ImageView view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getDrawable() != null;
    }

    /** Runs the upload the app started with startService, as the phone would. */
    static void runUploadService() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null || !started.getComponent().getClassName().equals(UploadMediaService.class.getName()))
            throw new AssertionError("no upload started: " + started);
        Robolectric.buildService(UploadMediaService.class, started).create().startCommand(0, 1);
    }

    /** Presses the dialog's button with this text, leaving the main thread's queue as it is. */
    static void press(MainActivity main, String button) {
        for (Button b : views(dialog(main).getDialog().getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals(button))
                b.performClick();
    }
}
