package com.ixrovio.customers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the customers and business-contacts tests: the drawer, the screen shown, dialogs, the server's records. */
public abstract class ContactScreens extends AppTestSupport {

    protected MainActivity main;

    public interface Setup {
        void run() throws Exception;
    }

    /** startSignedIn(), with the setup run on the server between signing in and the app's start. */
    protected MainActivity start(Setup beforeStart) throws Exception {
        signIn();
        beforeStart.run();
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
                .putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        return main = startFromSplash(MainActivity.class);
    }

    /** Finishes the business card on the server and makes a gallery, as send info needs. */
    protected static void cardAndGallery() throws Exception {
        make("profile/settings", "stageName=Dana Music&info=Weddings&");
        make("galleries", "name=Weddings&");
    }

    /** The token the signed-in app keeps. */
    protected static String token() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE)
                .getString(c.getString(R.string.token), null);
    }

    /**
     * The phone's screens made again from their saved state, as after a rotation, once the user
     * has answered the dashboard's calendar request; gives the new activity.
     */
    public static MainActivity recreated(MainActivity main) {
        com.ixrovio.FakeCalendarProvider.answerPermissionRequest(main, false);
        org.robolectric.android.controller.ActivityController<?> c =
                org.robolectric.util.ReflectionHelpers.getField(org.robolectric.Shadows.shadowOf(main), "controller");
        main.recreate();
        waitFor(() -> c.get() != main);
        waitFor(() -> true);
        return (MainActivity) c.get();
    }

    /** The delete button of the note row showing this text. */
    protected static View noteDeleteBtn(View root, String note) {
        View row = withText(root, note).get(0);
        while (row.findViewById(R.id.note_list_item_delete_btn) == null)
            row = (View) row.getParent();
        return row.findViewById(R.id.note_list_item_delete_btn);
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Makes a record as the stand-in stores it (for lists the test needs before the app starts). */
    protected static JSONObject make(String path, String params) throws Exception {
        return call("POST", "api/" + path, token(), params);
    }

    /** What the server holds at that path now. */
    protected static JSONArray stored(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:"
                + com.ixrovio.stubs.BackendServer.PORT + "/api/" + path + "?").openConnection();
        c.addRequestProperty("Authorization", "Token " + token());
        return new JSONArray(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Taps a drawer button and waits for its screen. */
    protected Fragment openFromDrawer(int buttonId, Class<?> screen) {
        Fragment drawer = fragmentIn(main, R.id.activity_main_drawer_frame_layout);
        View button = drawer.getView().findViewById(buttonId);
        if (button.getVisibility() != View.VISIBLE)
            throw new AssertionError("drawer button hidden");
        button.performClick();
        return waitForScreen(screen);
    }

    protected Fragment screen() {
        return fragmentIn(main, R.id.activity_main_frame_layout);
    }

    protected Fragment waitForScreen(Class<?> screen) {
        waitFor(() -> screen.isInstance(screen()));
        return screen();
    }

    /** Lays the window out as the phone does and gives the visible texts under the view, one a line. */
    protected static String shown(View v) {
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && !(v instanceof EditText))
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Waits until the view shows the text, then gives all it shows. */
    protected static String waitShown(View v, String text) {
        waitFor(() -> shown(v).contains(text));
        return shown(v);
    }

    /** The views under root with exactly this text. */
    protected static List<View> withText(View root, String text) {
        shown(root);
        List<View> found = new ArrayList<>();
        find(root, text, found);
        return found;
    }

    private static void find(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /** Taps the view showing this text, or the list row holding it. */
    protected static void tap(View root, String text) {
        List<View> found = withText(root, text);
        if (found.isEmpty())
            throw new AssertionError("no view shows \"" + text + "\" in:\n" + shown(root));
        View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        waitFor(() -> true);
    }

    /** The dialog on top, once shown (the app shows them with the activity's fragment manager). */
    protected View dialog() {
        waitFor(() -> topDialog() != null);
        return topDialog().getDialog().getWindow().getDecorView();
    }

    protected DialogFragment topDialog() {
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment top = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing())
                top = (DialogFragment) f;
        return top;
    }

    /** Types into the dialog's input field and taps its button. */
    protected void answerInput(String input, String button) {
        View d = dialog();
        EditText edit = first(d, EditText.class);
        edit.setText(input);
        tap(d, button);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    protected static void type(View root, int editId, String text) {
        ((EditText) root.findViewById(editId)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static CharSequence error(View root, int editId) {
        return ((EditText) root.findViewById(editId)).getError();
    }
}
