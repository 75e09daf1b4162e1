package com.melmeza.echat.icbc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's own contacts (the device's ContactsContract provider, which Robolectric lacks): a
 * few people, one row a number, by contact id.
 */
public class PhoneBook extends ContentProvider {

    /**
     * The columns are contact id, name and number. Contact 2 has two rows: one person with two
     * numbers.
     */
    private static final String[][] ROWS = {{"1", "赵敏", "13900000001"}, {"2", "钱进", "13900000002"},
            {"2", "钱进", "010-88000002"}, {"3", "孙丽", "13900000003"}};

    public static void install() {
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach this
        // provider.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Uri, projection, selection and sort order are ignored: every query gets all four rows,
        // in this order.
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        for (String[] row : ROWS) {
            cursor.addRow(row);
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
