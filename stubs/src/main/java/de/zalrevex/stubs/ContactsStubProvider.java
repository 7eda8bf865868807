// Stand-in for the device's contacts provider (content://com.android.contacts), which belongs to
// the host and is not there under Robolectric. A content provider on SQLite holding the rows of
// ContactsContract.Data that the app reads (birthdays and photos); the start and the tests register
// it and insert contacts.
package de.zalrevex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB, account_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
