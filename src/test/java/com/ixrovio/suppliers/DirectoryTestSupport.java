package com.ixrovio.suppliers;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;

import com.ixrovio.stubs.BackendServer;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.List;

/** Helpers shared by the suppliers and places tests: drawer, dialogs, lists and forms. */
public abstract class DirectoryTestSupport extends AppTestSupport {

    protected MainActivity main;

    protected static String token() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).getString(c.getString(R.string.token), null);
    }

    /** What the server lists for this account, e.g. list("api/suppliers?share=false"). */
    protected static JSONArray list(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/" + pathAndQuery).openConnection();
        c.addRequestProperty("Authorization", "Token " + token());
        return new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    protected Fragment screen() {
        return fragmentIn(main, R.id.activity_main_frame_layout);
    }

    protected <T extends View> T v(int id) {
        return screen().getView().findViewById(id);
    }

    /** Taps a drawer button and returns the screen it opens. */
    protected Fragment drawer(int buttonId) {
        fragmentIn(main, R.id.activity_main_drawer_frame_layout).getView().findViewById(buttonId).performClick();
        return screen();
    }

    protected void click(int id) {
        waitForRequests();
        v(id).performClick();
        waitFor(() -> true);
    }

    protected void type(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** The shown dialog that offers the first option; taps each option whose text is given, then the confirm button if named. */
    protected void pick(String... options) {
        final View[] root = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
                        && find(((DialogFragment) f).getDialog().getWindow().getDecorView(), options[0]) != null)
                    root[0] = ((DialogFragment) f).getDialog().getWindow().getDecorView();
            return root[0] != null;
        });
        for (String o : options)
            find(root[0], o).performClick();
        waitFor(() -> true);
    }

    protected String dialogText() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return texts(((DialogFragment) f).getDialog().getWindow().getDecorView()).toString();
        return null;
    }

    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView)
            out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    protected static void select(android.widget.Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError("no " + item);
    }

    /** The rows the list shows, each as its texts joined by " | ". */
    protected List<String> rows(int recyclerId) {
        RecyclerView r = v(recyclerId);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++)
            out.add(String.join(" | ", texts(r.getChildAt(i))));
        return out;
    }

    /** Taps the row whose texts contain the text. */
    protected void tapRow(int recyclerId, String text) {
        RecyclerView r = v(recyclerId);
        rows(recyclerId);
        for (int i = 0; i < r.getChildCount(); i++)
            if (texts(r.getChildAt(i)).contains(text)) {
                r.getChildAt(i).performClick();
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no row " + text + " in " + rows(recyclerId));
    }
}
