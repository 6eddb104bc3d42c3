package com.ixrovio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider ("com.android.contacts"), which Robolectric lacks: contacts that a
 * test adds, one phone number each, answered on ContactsContract.Contacts (all or one by id) and on
 * CommonDataKinds.Phone / Data rows (all, or one by id as the contact picker hands it back).
 * Selection and sort order are ignored. A null projection gives the row's columns in the order
 * _id, contact_id, mimetype, data1 (number), data2 (type), display_name, as a provider is free to.
 */
public class FakeContactsProvider extends ContentProvider {

    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.MIMETYPE,
            Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME};
    private static final String[] CONTACT_COLUMNS = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

    private final List<Object[]> phones = new ArrayList<>();

    /** Installs a new, empty provider for the running test. */
    public static FakeContactsProvider install() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one mobile number; returns its phone row's URI, which the picker returns. */
    public Uri add(String name, String number) {
        long id = phones.size() + 1;
        phones.add(new Object[]{id, id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE, name});
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean contacts = path.get(0).equals("contacts");
        if (!contacts && !path.get(0).equals("data"))
            return null;
        String last = path.get(path.size() - 1);
        long only = last.matches("\\d+") ? Long.parseLong(last) : -1;
        String[] all = contacts ? CONTACT_COLUMNS : PHONE_COLUMNS;
        String[] columns = projection != null ? projection : all;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] phone : phones) {
            if (only != -1 && (long) phone[0] != only)
                continue;
            Object[] row = contacts ? new Object[]{phone[1], phone[5], 1} : phone;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                for (int j = 0; j < all.length; j++)
                    if (all[j].equals(columns[i]))
                        values[i] = row[j];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
