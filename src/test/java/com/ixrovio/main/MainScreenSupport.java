package com.ixrovio.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.dialogs.DialogManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/** Helpers for the main screen's tests: the phone's geocoder, dialogs, taps, and data set up on the stand-in. */
@Config(shadows = MainScreenSupport.Places.class)
public abstract class MainScreenSupport extends AppTestSupport {

    /**
     * The phone's geocoder: the places a test names, by exact name. Robolectric's ShadowGeocoder
     * answers only per instance and not the blocking by-name lookup the app makes on a new
     * Geocoder, which there waits 15 s and fails.
     */
    @Implements(Geocoder.class)
    public static class Places {
        static final Map<String, double[]> known = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (known.containsKey(name)) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(known.get(name)[0]);
                address.setLongitude(known.get(name)[1]);
                found.add(address);
            }
            return found;
        }
    }

    /** A 1x1 PNG. */
    static final byte[] PNG = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.prefs_file), Context.MODE_PRIVATE);
    }

    static String token() {
        return prefs().getString(app().getString(R.string.token), null);
    }

    /** The signed-in account's start, with the backup reminder already answered. */
    static MainActivity open() {
        prefs().edit().putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        return startFromSplash(MainActivity.class);
    }

    /** Lets the main looper run its next frames, so lists lay out their rows. */
    static void frames() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Waits until the app's requests are done, without running the main thread, where their replies are handled. */
    static void requestsDone() throws InterruptedException {
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof com.ixrovio.util.http.HttpRequest && t.isAlive()))
            Thread.sleep(20);
    }

    /** Waits for Picasso to set the image; its dispatcher hands results over in timed batches. */
    static void waitLoaded(final android.widget.ImageView image) {
        waitFor(() -> {
            frames();
            return image.getDrawable() != null;
        });
    }

    /** The next activity the app starts that passes the check; others (e.g. permission requests) are skipped. */
    static android.content.Intent started(final MainActivity main, final java.util.function.Predicate<android.content.Intent> check) {
        final android.content.Intent[] found = {null};
        waitFor(() -> {
            for (android.content.Intent i; found[0] == null && (i = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()) != null; )
                found[0] = check.test(i) ? i : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** A list's row, scrolled into view as a user scrolls to it. */
    static View row(android.support.v7.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        frames();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Fragment top(MainActivity main) {
        return fragmentIn(main, R.id.activity_main_frame_layout);
    }

    static <T> T waitTop(final MainActivity main, final Class<T> type) {
        waitFor(() -> type.isInstance(top(main)));
        return type.cast(top(main));
    }

    /** The DialogManager dialog shown last, once it shows. */
    static DialogManager dialog(final FragmentActivity activity) {
        final DialogManager[] shown = {null};
        waitFor(() -> {
            shown[0] = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogManager && ((DialogManager) f).getDialog() != null && ((DialogManager) f).getDialog().isShowing())
                    shown[0] = (DialogManager) f;
            return shown[0] != null;
        });
        return shown[0];
    }

    static View view(DialogManager dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The first text field under root. */
    static android.widget.EditText edit(View root) {
        if (root instanceof android.widget.EditText)
            return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText found = edit(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The weather stand-in's answer for a place, as the app asks for it. */
    static JSONObject forecast(double[] place) throws Exception {
        return call("GET", "darksky/forecast/key/" + place[0] + "," + place[1], null, "lang=he&units=si&exclude=minutely,alerts,flags");
    }

    /** Taps the view showing this text, or the row holding it (a check box gets checked), as a user does. */
    static void tap(View root, String text) {
        TextView v = findText(root, text);
        if (v == null)
            throw new AssertionError("no view shows \"" + text + "\"");
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View)
            target = (View) target.getParent();
        if (v instanceof CheckBox)
            ((CheckBox) v).setChecked(true);
        else
            target.performClick();
        waitFor(() -> true);
    }

    static void tap(DialogManager dialog, String... texts) {
        View root = view(dialog);
        for (String text : texts)
            tap(root, text);
    }

    static String s(int res) {
        return app().getString(res);
    }

    /** A file sent as the app's uploads send it (multipart, part "image"). */
    static JSONObject upload(String path, String fileName, byte[] data) throws Exception {
        String boundary = "test" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.addRequestProperty("Authorization", "Token " + token());
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
            os.write(data);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
