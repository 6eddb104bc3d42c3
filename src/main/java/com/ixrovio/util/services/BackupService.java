package com.ixrovio.util.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixrovio.MainActivity;
import com.ixrovio.util.http.HttpMethod;
import com.ixrovio.util.http.HttpRequest;
import com.ixrovio.util.http.OnHttpRequestListener;
import com.ixrovio.util.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs up the phone's contacts, then its installed apps, to the server and stops. Each answer is
 * the user, whose contactsSyncAt and installedAppsSyncAt tell when. Without READ_CONTACTS it asks
 * MainActivity to request the permission, which starts this service again once it is granted.
 */
public class BackupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            sendBroadcast(new Intent(MainActivity.ASK_BACKUP_PERMISSION_FROM_SERVICE));
            stopSelf();
        } else {
            try {
                backup("profile/backupContacts", "contacts", getContacts(), true);
            } catch (JSONException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Posts one list; the contacts request is followed by the apps request whatever its result,
     * and the service stops after the last one.
     */
    private void backup(String endpoint, String key, JSONArray array, final boolean isContacts) {
        new HttpRequest.Builder(this, true, endpoint, true, HttpMethod.POST)
                .addToken()
                .addParams(key, array.toString())
                .start(new OnHttpRequestListener<String>() {
                    @Override
                    public void onPreRequest() {}

                    @Override
                    public void onSuccess(Handler handler, String response) throws Exception {
                        Log.d("TAG", "backup onSuccess: " + response);
                        User.updateCurrentUser(User.convertJsonToUser(new JSONObject(response)));
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        Log.d("TAG", "backup onFailure: " + response + " statusCode: " + statusCode);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("TAG", "backup onError: " + error);
                    }

                    @Override
                    public void onPostRequest() {
                        try {
                            if (isContacts)
                                backup("profile/backupApps", "apps", getInstalledApps(), false);
                            else
                                stopSelf();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopSelf();
                        }
                    }
                });
    }

    private JSONArray getContacts() throws JSONException {
        JSONArray contacts = new JSONArray();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
            cursor.close();
        }
        Log.d("TAG", "backup contacts: " + contacts.length());
        return contacts;
    }

    /**
     * Only the apps the user installed; system apps are left out.
     */
    private JSONArray getInstalledApps() throws JSONException {
        JSONArray apps = new JSONArray();
        PackageManager packageManager = getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0))
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                apps.put(new JSONObject().put("name", info.loadLabel(packageManager).toString()).put("packageName", info.packageName));
        Log.d("TAG", "backup apps: " + apps.length());
        return apps;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
