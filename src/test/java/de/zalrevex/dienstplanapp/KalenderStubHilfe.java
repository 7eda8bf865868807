package de.zalrevex.dienstplanapp;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.stubs.CalendarStubProvider;

import org.robolectric.Robolectric;

/**
 * Test helper: the calendar provider stand-in with one calendar, chosen in the settings.
 */
public class KalenderStubHilfe {

	/** Registers the stand-in, adds a calendar and selects it; returns its id. */
	public static int kalender(Context ctx) {
		Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
		ContentValues v = new ContentValues();
		v.put("name", "Dienst");
		Uri u = ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), v);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("calendars", u.getLastPathSegment()).commit();
		return Integer.parseInt(u.getLastPathSegment());
	}

	/** A one-hour appointment; returns its id. */
	public static int termin(Context ctx, int calId, String title, long start) {
		Events e = new Events();
		e.calendar_id = calId;
		e.title = title;
		e.dtstart = start;
		e.dtend = start + 3600000L;
		return JCalendar.addEvent(ctx, e);
	}
}
