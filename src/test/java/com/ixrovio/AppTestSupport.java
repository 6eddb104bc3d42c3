package com.ixrovio;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovio.stubs.BackendServer;
import com.squareup.picasso.PicassoProvider;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the Robolectric tests: the stand-in servers, an account, and waiting for the app's threads. */
public abstract class AppTestSupport {

    /** Android creates the manifest's content providers as the app starts; Robolectric leaves Picasso's to the test. */
    @Before
    public void installProviders() {
        BackendServer.ensureStarted();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ixrovio.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds, while the app's worker threads finish. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until none of the app's requests is still running, as a user waits for a screen to load. */
    public static void waitForRequests() {
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof com.ixrovio.util.http.HttpRequest && t.isAlive())
                    return false;
            return true;
        });
    }

    /** Waits until the app's requests have ended, without running what they posted to the main thread. */
    public static void requestsDone() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof com.ixrovio.util.http.HttpRequest && t.isAlive())
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The fragment on top of the activity's back stack, or in the given container. */
    public static Fragment fragmentIn(FragmentActivity activity, int containerId) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Sends one request to the stand-in backend as the phone would, e.g. to make an account. */
    public static JSONObject call(String method, String path, String token, String params) throws Exception {
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + BackendServer.PORT + "/" + path
                + (get ? "?" + params : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.addRequestProperty("Authorization", "Token " + token);
        if (!get) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(params.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        Scanner s = new Scanner(code == 200 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        JSONObject o = new JSONObject(s.hasNext() ? s.next() : "{}");
        o.put("httpStatus", code);
        return o;
    }

    /** Registers a new e-mail account with finished personal details and stores its token as a signed-in phone would. */
    public static String signIn() throws Exception {
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String token = call("POST", "register", null, "name=Dana Cohen&email=" + email + "&password=secret&phone=0501234567&countryCode=972&").getString("token");
        call("POST", "api/profile/updatePersonalDetails", token, "name=Dana Cohen&address=Tel Aviv&kmPrice=1.5&gender=female&category=1&regionIds=&phone=0501234567&");
        storeToken(token);
        return email;
    }

    /**
     * The next activity the app starts, once it is started. A permission request that a screen
     * made (the dashboard asks for the calendar when it will) is passed over: it is no screen.
     */
    public static Intent nextStarted(android.app.Activity activity) {
        waitFor(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()))
                shadowOf(activity).getNextStartedActivity();
            return started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The app's start as the launcher runs it with a stored token: SplashActivity, then the activity it opens. */
    public static <T extends android.app.Activity> T startFromSplash(Class<T> expected) {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        if (!next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new signed-in account (the backup reminder already answered), started through SplashActivity to MainActivity. */
    public static MainActivity startSignedIn() throws Exception {
        signIn();
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
                .putBoolean("first_time", false).putBoolean("need_backup", true).commit();
        return startFromSplash(MainActivity.class);
    }

    /** One of an account's lists on the stand-in that no endpoint reads back or fills (banners, shares, messages). */
    @SuppressWarnings("unchecked")
    public static java.util.List<JSONObject> stored(String email, String list) throws Exception {
        java.lang.reflect.Field f = BackendServer.Account.class.getDeclaredField(list);
        f.setAccessible(true);
        return (java.util.List<JSONObject>) f.get(BackendServer.get().account(email));
    }

    public static void storeToken(String token) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
                .putString(c.getString(R.string.token), token).commit();
    }
}
