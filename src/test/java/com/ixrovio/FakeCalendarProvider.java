package com.ixrovio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's calendar provider (authority "com.android.calendar"), which Robolectric lacks, kept in
 * an in-memory SQLite db. It answers CalendarContract's calendars, events and events/<id> (query,
 * insert, update, delete) and instances/when/<begin>/<end> (query: one row per event that overlaps
 * the window, with the Instances columns begin, end, event_id, startMinute, endMinute and the
 * event's own columns). Columns a caller writes that the tables lack are added on the fly.
 */
public class FakeCalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteDatabase db;

    /** Installs a new, empty calendar store for this test's app. */
    public static FakeCalendarProvider install() {
        return Robolectric.setupContentProvider(FakeCalendarProvider.class, AUTHORITY);
    }

    /** Grants the app READ_CALENDAR and WRITE_CALENDAR, as the user does in the system dialog. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Answers the app's pending permission request (the system dialog is modal, so a test answers
     * it before tapping on), granting the calendar permissions first when grant is true. Android
     * lets an activity have one request at a time; a second one is cancelled at once (empty results).
     */
    public static void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null)
                throw new AssertionError("no permission request is pending");
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        shadowOf(activity).clearNextStartedActivities();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (grant)
            grantPermissions();
        for (int i = 0; i < names.length; i++)
            results[i] = activity.checkSelfPermission(names[i]);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Adds a calendar (the app uses the last one whose display name contains "@"); returns its id. */
    public long addCalendar(String displayName) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, displayName);
        return ContentUris.parseId(insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /** Adds an event to a calendar, begin and end in epoch ms; returns its id. */
    public long addEvent(long calendarId, String title, String description, String location, long begin, long end) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DESCRIPTION, description);
        v.put(CalendarContract.Events.EVENT_LOCATION, location);
        v.put(CalendarContract.Events.DTSTART, begin);
        v.put(CalendarContract.Events.DTEND, end);
        return ContentUris.parseId(insert(CalendarContract.Events.CONTENT_URI, v));
    }

    /** Every stored event row, by id. */
    public List<ContentValues> events() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.query("events", null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, account_name TEXT, account_type TEXT, name TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0)");
        return true;
    }

    /** "calendars" or "events", with the row id if the uri names one; null for instances. */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("calendars") || first.equals("events"))
            return first;
        if (first.equals("instances"))
            return null;
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table != null)
            return db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // instances/when/<begin>/<end>: one instance per event that overlaps the window
        List<String> path = uri.getPathSegments();
        long offset = TimeZone.getDefault().getRawOffset();
        SQLiteQueryBuilder b = new SQLiteQueryBuilder();
        b.setTables("(SELECT e.*, e._id AS event_id, e.dtstart AS \"begin\", e.dtend AS \"end\", "
                + "((e.dtstart + " + offset + ") % 86400000) / 60000 AS startMinute, ((e.dtend + " + offset + ") % 86400000) / 60000 AS endMinute "
                + "FROM events e WHERE e.dtstart <= ? AND e.dtend >= ?)");
        String sql = b.buildQuery(projection, selection, null, null, sortOrder, null);
        List<String> args = new ArrayList<>();
        args.add(path.get(3));
        args.add(path.get(2));
        if (selectionArgs != null)
            for (String a : selectionArgs)
                args.add(a);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        addMissingColumns(table, values);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        addMissingColumns(table, values);
        return db.update(table, values, where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void addMissingColumns(String table, ContentValues values) {
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext())
                columns.add(c.getString(1));
        }
        for (String key : values.keySet())
            if (!columns.contains(key))
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
    }

    /** The phone's calendar with no account calendar: like a phone's, it refuses an event for calendar 0, and insert answers null. */
    public static class Refusing extends FakeCalendarProvider {
        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            return Long.valueOf(0).equals(values.getAsLong(CalendarContract.Events.CALENDAR_ID)) ? null : super.insert(uri, values);
        }
    }
}
