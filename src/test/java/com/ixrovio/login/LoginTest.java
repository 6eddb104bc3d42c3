package com.ixrovio.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixrovio.AppTestSupport;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.SplashActivity;
import com.ixrovio.login.fragments.ForgotPasswordFragment;
import com.ixrovio.login.fragments.LoginFragment;
import com.ixrovio.login.fragments.TermsOfUseFragment;
import com.ixrovio.main.DashboardFragmentV2;
import com.ixrovio.main.settings.fragments.PersonalDetailsFragment;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.Consts;
import com.ixrovio.util.dialogs.DialogManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign-in: the launcher, the welcome screen's ways in, terms of use and the registration details. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    // ---- main paths

    @Test
    public void startRefusesExpiredAndBlockedAccountsAndUnknownTokens() throws Exception {
        BackendServer.get().account(signIn()).trialUntil = 1;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        DialogManager licence = waitForDialog(splash);
        assertTrue(text(licence).contains(splash.getString(R.string.license_is_over)));
        assertTrue(text(licence).contains(splash.getString(R.string.call_management_to_buy_new_license)));
        licence.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(licence.getDialog().isShowing());
        findText(licence.getDialog().getWindow().getDecorView(), splash.getString(R.string.ok)).performClick();
        next(splash, LoginActivity.class);

        BackendServer.get().account(signIn()).blocked = true;
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(text(waitForDialog(splash)).contains(splash.getString(R.string.user_blocked)));

        storeToken("unknown");
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    /** The screen turned while its dialog shows: the new screen shows the dialog again, and OK still leads on. */
    @Test
    public void dialogShowingAsTheScreenTurnsIsShownByTheNewScreen() throws Exception {
        BackendServer.get().account(signIn()).blocked = true;
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        waitForDialog(controller.get());
        controller.recreate();
        SplashActivity splash = controller.get();
        DialogManager blocked = waitForDialog(splash);
        assertTrue(text(blocked).contains(splash.getString(R.string.user_blocked)));
        findText(blocked.getDialog().getWindow().getDecorView(), splash.getString(R.string.ok)).performClick();
        next(splash, LoginActivity.class);
    }

    @Test
    public void googleSignInOfARegisteredAccountOpensMainScreen() throws Exception {
        String email = signIn();
        LoginActivity login = googleSignIn(email);
        MainActivity main = next(next(login, SplashActivity.class), MainActivity.class);
        assertTrue(fragmentIn(main, R.id.activity_main_frame_layout) instanceof DashboardFragmentV2);
        JSONObject user = call("GET", "api/profile/initiateSession", token(), "tip=false&").getJSONObject("user");
        assertEquals(email, user.getString("email"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getString("fcmToken"));
        assertEquals("Dana Google", user.getString("googleName"));
    }

    @Test
    public void emailLoginOpensMainScreen() throws Exception {
        String email = signIn();
        LoginActivity login = loginForm();
        type(login, R.id.fragment_login_email_edit, email);
        type(login, R.id.fragment_login_password_edit, "secret");
        click(login, R.id.fragment_login_login_button);
        MainActivity main = next(next(login, SplashActivity.class), MainActivity.class);
        assertEquals(email, call("GET", "api/profile/initiateSession", token(), "tip=false&").getJSONObject("user").getString("email"));
        assertTrue(fragmentIn(main, R.id.activity_main_frame_layout) instanceof DashboardFragmentV2);
    }

    @Test
    public void emailRegistrationOpensPersonalDetails() throws Exception {
        String email = newEmail();
        LoginActivity login = registerForm();
        type(login, R.id.fragment_email_register_name_edit, "Noa Bar");
        type(login, R.id.fragment_email_register_email_edit, email);
        type(login, R.id.fragment_email_register_password_edit, "secret1");
        type(login, R.id.fragment_email_register_phone_edit, "0527654321");
        click(login, R.id.fragment_email_register_country_code_picker);
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(countries).clickOnItem(0);
        assertEquals("IL +972", ((TextView) login.findViewById(R.id.fragment_email_register_country_code_picker)).getText().toString());
        click(login, R.id.fragment_email_register_create_button);
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.fragment_personal_details_tou_container).getVisibility());
        assertEquals("secret1", BackendServer.get().account(email).password);
        JSONObject user = call("GET", "api/profile/initiateSession", token(), "tip=false&").getJSONObject("user");
        assertEquals("Noa Bar", user.getString("name"));
        assertEquals("972", user.getString("countryCode"));
        assertEquals("0527654321", user.getString("phone"));
    }

    @Test
    public void forgotPasswordResetsThePassword() throws Exception {
        String email = signIn();
        LoginActivity login = loginForm();
        click(login, R.id.fragment_login_forgot_password_text);
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof ForgotPasswordFragment);
        type(login, R.id.fragment_forgot_password_email_edit, email);
        click(login, R.id.fragment_forgot_password_send_button);
        waitFor(() -> shows(login, login.getString(R.string.new_password_sent)));
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof LoginFragment);
        assertNotEquals("secret", BackendServer.get().account(email).password);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void termsOfUseShowTheDocumentAndAgreeRecordsAcceptance() throws Exception {
        LoginActivity login = googleSignIn(newEmail());
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        Fragment details = fragmentIn(login, R.id.activity_login_frame_layout);
        click(login, R.id.fragment_personal_details_show_tou);
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof TermsOfUseFragment);
        PDFView pdf = login.findViewById(R.id.fragment_terms_of_use_pdf_view);
        waitFor(() -> pdf.getFile() != null);
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.getFile().toPath()), "ISO-8859-1").startsWith("%PDF"));
        // The page is drawn: white paper with the terms' dark text in its top part.
        Bitmap drawn = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
        pdf.draw(new Canvas(drawn));
        int dark = 0;
        for (int y = 0; y < Math.min(pdf.getWidth(), pdf.getHeight()); y++)
            for (int x = 0; x < pdf.getWidth(); x++)
                dark += Color.red(drawn.getPixel(x, y)) < 100 && Color.alpha(drawn.getPixel(x, y)) == 255 ? 1 : 0;
        assertEquals(Color.WHITE, drawn.getPixel(1, 1));
        assertTrue("dark pixels: " + dark, dark > 100);
        assertEquals(login.getString(R.string.terms_of_user), login.getSupportActionBar().getTitle());
        click(login, R.id.fragment_terms_of_use_agree_button);
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        assertNotEquals(details, fragmentIn(login, R.id.activity_login_frame_layout));
        JSONObject user = call("GET", "api/profile/initiateSession", token(), "tip=false&").getJSONObject("user");
        assertTrue(!user.optString("termsAcceptedAt").isEmpty());
    }

    @Test
    public void registrationPersonalDetailsOpenMainScreen() throws Exception {
        LoginActivity login = googleSignIn(newEmail());
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        type(login, R.id.fragment_personal_details_name_edit_text, "Dana Levi");
        type(login, R.id.fragment_personal_details_city_edit_text, "Haifa");
        type(login, R.id.fragment_personal_details_km_price_edit_text, "2.5");
        ((CheckBox) login.findViewById(R.id.fragment_personal_details_tou_check_box)).setChecked(true);
        click(login, R.id.fragment_personal_details_confirm_button);
        MainActivity main = next(next(login, SplashActivity.class), MainActivity.class);
        assertTrue(fragmentIn(main, R.id.activity_main_frame_layout) instanceof DashboardFragmentV2);
        JSONObject user = call("GET", "api/profile/initiateSession", token(), "tip=false&").getJSONObject("user");
        assertEquals("Dana Levi", user.getString("name"));
        assertEquals("Haifa", user.getString("address"));
        assertEquals(2.5, user.getDouble("kmPrice"), 0.001);
    }

    @Test
    public void infoButtonOpensMailToReportAddress() {
        LoginActivity login = welcome();
        click(login, R.id.fragment_login_info_btn);
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().getSchemeSpecificPart().startsWith(login.getString(R.string.report_email) + "?"));
    }

    // ---- rules and error paths

    @Test
    public void googleSignInOfNewExpiredAndBlockedAccounts() throws Exception {
        LoginActivity login = googleSignIn(newEmail());
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.fragment_personal_details_tou_container).getVisibility());

        String expired = signIn();
        BackendServer.get().account(expired).trialUntil = 1;
        LoginActivity refused = googleSignIn(expired);
        DialogManager dialog = waitForDialog(refused);
        assertTrue(text(dialog).contains(refused.getString(R.string.license_is_over)));
        findText(dialog.getDialog().getWindow().getDecorView(), refused.getString(R.string.ok)).performClick();
        next(refused, LoginActivity.class);

        String blocked = signIn();
        BackendServer.get().account(blocked).blocked = true;
        LoginActivity blockedLogin = googleSignIn(blocked);
        assertTrue(text(waitForDialog(blockedLogin)).contains(refused.getString(R.string.user_blocked)));

        LoginActivity cancelled = welcome();
        click(cancelled, R.id.fragment_login_google_button);
        ShadowActivity.IntentForResult sent = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).getNextStartedActivity();
        shadowOf(cancelled).receiveResult(sent.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void loginFormChecksAndRefusals() throws Exception {
        String email = signIn();
        LoginActivity login = loginForm();
        click(login, R.id.fragment_login_login_button);
        assertEquals(login.getString(R.string.cant_leave_that_empty), error(login, R.id.fragment_login_email_edit));
        type(login, R.id.fragment_login_email_edit, "dana@");
        click(login, R.id.fragment_login_login_button);
        assertEquals(login.getString(R.string.email_is_invalid), error(login, R.id.fragment_login_email_edit));
        type(login, R.id.fragment_login_email_edit, email);
        type(login, R.id.fragment_login_password_edit, "  ");
        click(login, R.id.fragment_login_login_button);
        assertEquals(login.getString(R.string.cant_leave_that_empty), error(login, R.id.fragment_login_password_edit));

        type(login, R.id.fragment_login_password_edit, "wrong");
        click(login, R.id.fragment_login_login_button);
        waitFor(() -> shows(login, "wrong email or password"));

        BackendServer.get().account(email).trialUntil = 1;
        type(login, R.id.fragment_login_password_edit, "secret");
        click(login, R.id.fragment_login_login_button);
        assertTrue(text(waitForDialog(login)).contains(login.getString(R.string.license_is_over)));
    }

    @Test
    public void registrationFormChecksAndRefusals() throws Exception {
        String taken = signIn();
        LoginActivity login = registerForm();
        int[] fields = {R.id.fragment_email_register_name_edit, R.id.fragment_email_register_email_edit,
                R.id.fragment_email_register_password_edit, R.id.fragment_email_register_phone_edit};
        String[] values = {"Noa Bar", taken, "secret1", "0527654321"};
        for (int i = 0; i < fields.length; i++) {
            click(login, R.id.fragment_email_register_create_button);
            assertEquals(login.getString(R.string.cant_leave_that_empty), error(login, fields[i]));
            if (i == 1) {
                type(login, fields[i], "noa@bar");
                click(login, R.id.fragment_email_register_create_button);
                assertEquals(login.getString(R.string.email_is_invalid), error(login, fields[i]));
            }
            type(login, fields[i], values[i]);
        }
        click(login, R.id.fragment_email_register_create_button);
        waitFor(() -> shows(login, "email already registered"));
    }

    @Test
    public void forgotPasswordChecks() throws Exception {
        LoginActivity login = loginForm();
        click(login, R.id.fragment_login_forgot_password_text);
        click(login, R.id.fragment_forgot_password_send_button);
        assertEquals(login.getString(R.string.cant_leave_that_empty), error(login, R.id.fragment_forgot_password_email_edit));
        type(login, R.id.fragment_forgot_password_email_edit, newEmail());
        click(login, R.id.fragment_forgot_password_send_button);
        waitFor(() -> shows(login, "unknown email"));
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof ForgotPasswordFragment);
    }

    @Test
    public void registrationPersonalDetailsChecks() throws Exception {
        LoginActivity login = googleSignIn(newEmail());
        waitFor(() -> fragmentIn(login, R.id.activity_login_frame_layout) instanceof PersonalDetailsFragment);
        click(login, R.id.fragment_personal_details_confirm_button);
        DialogManager tou = waitForDialog(login);
        assertTrue(text(tou).contains(login.getString(R.string.cant_register_accept_tou)));
        findText(tou.getDialog().getWindow().getDecorView(), login.getString(R.string.ok)).performClick();

        ((CheckBox) login.findViewById(R.id.fragment_personal_details_tou_check_box)).setChecked(true);
        type(login, R.id.fragment_personal_details_phone_edit_text, "12345");
        waitFor(() -> {
            click(login, R.id.fragment_personal_details_update_category_btn);
            return shownDialog(login) != null;
        });
        DialogManager categories = shownDialog(login);
        findText(categories.getDialog().getWindow().getDecorView(), login.getString(R.string.other)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(login, R.id.fragment_personal_details_confirm_button);
        assertEquals(login.getString(R.string.invalid_phone), error(login, R.id.fragment_personal_details_phone_edit_text));
        assertEquals(login.getString(R.string.cant_leave_that_empty), error(login, R.id.fragment_personal_details_category_edit));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---- helpers

    private static String newEmail() {
        return "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    private static String token() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.prefs_file), 0).getString(c.getString(R.string.token), null);
    }

    /** The launcher with no token stored: SplashActivity opens the welcome screen. */
    private static LoginActivity welcome() {
        storeToken(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return startFromSplash(LoginActivity.class);
    }

    private static LoginActivity loginForm() {
        LoginActivity login = welcome();
        click(login, R.id.fragment_login_button);
        assertTrue(fragmentIn(login, R.id.activity_login_frame_layout) instanceof LoginFragment);
        return login;
    }

    private static LoginActivity registerForm() {
        LoginActivity login = welcome();
        click(login, R.id.fragment_login_register_button);
        return login;
    }

    /** Taps the Google button and hands its sign-in result back as Google's sign-in screen would. */
    private static LoginActivity googleSignIn(String email) throws Exception {
        LoginActivity login = welcome();
        click(login, R.id.fragment_login_google_button);
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        assertEquals(Consts.GOOGLE_SIGN_IN_REQUEST_CODE, sent.requestCode);
        assertTrue(sent.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-" + email).put("email", email)
                .put("displayName", "Dana Google").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2))
                .put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "g-" + email).toString());
        shadowOf(login).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return login;
    }

    /** Waits for the activity the given one starts, and runs it. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static DialogManager shownDialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogManager && ((DialogManager) f).getDialog() != null && ((DialogManager) f).getDialog().isShowing())
                return (DialogManager) f;
        return null;
    }

    private static DialogManager waitForDialog(FragmentActivity activity) {
        waitFor(() -> shownDialog(activity) != null);
        return shownDialog(activity);
    }

    private static String text(DialogManager dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getDialog().getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), all);
    }

    private static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }
}
