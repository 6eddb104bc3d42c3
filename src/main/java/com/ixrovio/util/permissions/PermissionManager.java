package com.ixrovio.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission check shared by the screens.
 */
public class PermissionManager {

    /**
     * Returns false when every permission is already granted, so the caller can go on. Otherwise
     * requests the missing ones with requestCode and returns true; the answer arrives in the
     * activity's onRequestPermissionsResult.
     */
    public static boolean needToGetPermission(Activity activity, int requestCode, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) return false;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }
}
