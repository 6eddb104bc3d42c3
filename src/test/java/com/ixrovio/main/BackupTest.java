package com.ixrovio.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ixrovio.FakeContactsProvider;
import com.ixrovio.MainActivity;
import com.ixrovio.R;
import com.ixrovio.stubs.BackendServer;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.User;
import com.ixrovio.util.services.BackupService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends MainScreenSupport {

    static final long DAY = 24 * 3600 * 1000L;

    /** The start as the launcher runs it (a new one: earlier screens' pending intents dropped), 300 ms on, when the reminder is due. */
    static MainActivity startAndWait() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = startFromSplash(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return main;
    }

    static boolean reminderShown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogManager && ((DialogManager) f).getDialog() != null && findText(view((DialogManager) f), s(R.string.backup_contacts_and_apps)) != null)
                return true;
        return false;
    }

    /** The service as the phone runs it on startService. */
    static void runService(Intent intent) {
        assertEquals(BackupService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firstStartOffersBackupAndYesBacksUpContactsAndApps() throws Exception {
        FakeContactsProvider.install().add("Avi Levi", "0521112222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        int id = BackendServer.get().account(signIn()).id;
        MainActivity main = startAndWait();
        assertTrue(reminderShown(main));
        tap(dialog(main), s(R.string.yes));
        assertTrue(prefs().getBoolean("need_backup", false));
        runService(shadowOf(main).getNextStartedService());
        waitFor(() -> BackendServer.get().backups.containsKey(id) && BackendServer.get().backups.get(id).has("apps"));
        JSONObject backup = BackendServer.get().backups.get(id);
        assertEquals("[{\"name\":\"Avi Levi\",\"phone\":\"0521112222\"}]", backup.getJSONArray("contacts").toString());
        assertTrue(backup.getJSONArray("apps").toString().contains("\"packageName\":\"com.ixrovio\""));
        waitFor(() -> !User.getCurrentUser().getInstalledAppsSyncAt().isEmpty());
        assertFalse(User.getCurrentUser().getContactsSyncAt().isEmpty());
    }

    /** Without READ_CONTACTS, yes (and the service itself) asks with code 8, and the grant starts the service. */
    @Test
    public void withoutPermissionYesAsksForItAndTheGrantStartsTheBackup() throws Exception {
        FakeContactsProvider.install();
        signIn();
        MainActivity main = startAndWait();
        tap(dialog(main), s(R.string.yes));
        Object asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(8, shadowOf(main).getLastRequestedPermission().requestCode);
        Robolectric.buildService(BackupService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != asked);
        assertEquals(8, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(main).peekNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(8, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(main).getNextStartedService();
        assertNotNull(service);
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
    }

    /** After "no" the reminder waits a week ("week", the default), four weeks for another interval, and never with "none". */
    @Test
    public void reminderFollowsTheInterval() throws Exception {
        signIn();
        MainActivity main = startAndWait();
        tap(dialog(main), s(R.string.no));
        assertFalse(prefs().getBoolean("need_backup", true));
        assertFalse(reminderShown(startAndWait()));
        prefs().edit().putLong("backup_millis", System.currentTimeMillis() - 8 * DAY).commit();
        assertTrue(reminderShown(startAndWait()));
        prefs().edit().putString("backup_reminder_interval", "month").commit();
        assertFalse(reminderShown(startAndWait()));
        prefs().edit().putLong("backup_millis", System.currentTimeMillis() - 29 * DAY).commit();
        assertTrue(reminderShown(startAndWait()));
        prefs().edit().putString("backup_reminder_interval", "none").commit();
        assertFalse(reminderShown(startAndWait()));
    }
}
