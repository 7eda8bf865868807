// Stand-in for the device's calendar provider (content://com.android.calendar), which belongs to the
// host and is not there under Robolectric. A content provider on SQLite with the tables events,
// calendars and reminders and the columns JCalendar reads and writes; content://com.android.calendar/
// <table>/<id> addresses one row. Like the real provider it refuses an event without calendar_id,
// dtstart or eventTimezone. The start and the tests register it with Robolectric.setupContentProvider.
package de.zalrevex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, displayName TEXT,"
                + " _sync_account TEXT, _sync_account_type TEXT, location TEXT, timezone TEXT, access_level INTEGER,"
                + " ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0,"
                + " eventStatus INTEGER, guestsCanModify INTEGER, guestsCanInviteOthers INTEGER,"
                + " guestsCanSeeGuests INTEGER, eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER,"
                + " minutes INTEGER)");
        return true;
    }

    /** The table is the first path segment; a second one is the row id. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getPathSegments().get(1);
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("events") && (values.get("calendar_id") == null || values.get("dtstart") == null
                || values.getAsString("eventTimezone") == null || values.getAsString("eventTimezone").length() == 0)) {
            throw new IllegalArgumentException("calendar_id, dtstart and eventTimezone are required");
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
