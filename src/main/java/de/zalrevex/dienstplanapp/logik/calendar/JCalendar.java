/*
 * Wraps the Android calendar content provider in static helpers that read, filter, insert and
 * delete calendars, events and reminders, all under the URI base chosen by getCalendarUriBase. The
 * readers readEvents, readEvent, readReminders and getCalendars turn cursor rows into Events,
 * Reminders and Calendar objects, and return null when no row qualifies or an exception is caught.
 * The date and month filters build on readEvents and match the start time in the default time
 * zone. Inserts send ContentValues and parse the new row id from the returned URI. deleteEvent
 * removes an event's reminders before the event itself, and moving events between calendars is
 * built from deleteEvent followed by addEvent.
 */
package de.zalrevex.dienstplanapp.logik.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JCalendar {

	public static final String CALENDAR_URI_OLD = "content://calendar";
	public static final String CALENDAR_URI_HTC = "content://com.htc.calendar";
	public static final String CALENDAR_URI_NEW = "content://com.android.calendar";

	/**
	 * Picks the newer provider base on Froyo and later and the older one before it; the HTC base
	 * is never chosen here.
	 */
	public static String getCalendarUriBase() {
		String result = CALENDAR_URI_NEW;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			result = CALENDAR_URI_NEW;
		} else {
			result = CALENDAR_URI_OLD;
		}
		return result;
	}

	public static ArrayList<Events> readEvents(Context context, int calid, long checktimefrom) {
		return readEvents(context, calid, checktimefrom, false);
	}

	/**
	 * Returns null, not an empty list, for a negative calid, for no matching non-deleted rows and
	 * for any caught exception, so callers must null-check.
	 */
	public static ArrayList<Events> readEvents(Context context, int calid, long checktimefrom, boolean sort) {
		ArrayList<Events> result = null;
		// A negative calendar id returns at once without querying the provider.
		if (calid < 0) {
			return result;
		}
		Uri calendar = Uri.parse(getCalendarUriBase() + "/events");
		Cursor managedCursor = null;

		// Cuts the lower bound to the whole minute in the default time zone, e.g. 10:15:42.300
		// becomes 10:15:00.000.
		GregorianCalendar calfrom = new GregorianCalendar(TimeZone.getDefault());
		calfrom.setTimeInMillis(checktimefrom);
		calfrom.set(GregorianCalendar.SECOND, 0);
		calfrom.set(GregorianCalendar.MILLISECOND, 0);
		checktimefrom = calfrom.getTimeInMillis();

		String[] projection = new String[]{"_id",
				"calendar_id",
				"eventLocation",
				"allDay",
				"deleted",
				"title",
				"description",
				"dtstart",
				"dtend",
				"hasAlarm"};

		try {
			// A bound of 0 means no time filter; otherwise the comparison is strict, so with a
			// bound of 10:15:00 an event starting exactly at 10:15:00 is left out and one at 10:16
			// is kept.
			if (checktimefrom == 0) {
				managedCursor = context.getContentResolver().query(calendar, projection,
						"calendar_id" + "=" + String.valueOf(calid),
						null,
						null);
			} else {
				managedCursor = context.getContentResolver().query(calendar, projection,
						"calendar_id" + "=" + String.valueOf(calid) + " and " + "dtstart" + ">" + String.valueOf(checktimefrom),
						null,
						null);
			}

			if (managedCursor != null) {
				if (managedCursor.moveToFirst()) {
					int calendarid = managedCursor.getColumnIndex("calendar_id");
					int idid = managedCursor.getColumnIndex("_id");
					int titleid = managedCursor.getColumnIndex("title");
					int isalldayid = managedCursor.getColumnIndex("allDay");
					int locationid = managedCursor.getColumnIndex("eventLocation");
					int noteid = managedCursor.getColumnIndex("description");
					int starttimeid = managedCursor.getColumnIndex("dtstart");
					int endtimeid = managedCursor.getColumnIndex("dtend");
					int isalarmid = managedCursor.getColumnIndex("hasAlarm");
					int deletedid = managedCursor.getColumnIndex("deleted");
					int deleted;
					// moveToFirst has already placed the cursor on the first row, so the loop
					// reads first and advances at the end.
					while (true) {
						// Rows flagged as deleted are skipped, so the list can stay null even when
						// the cursor had rows.
						deleted = managedCursor.getInt(deletedid);
						if (deleted == 0) {
							Events tmp = new Events();
							tmp._id = managedCursor.getInt(idid);
							tmp.calendar_id = managedCursor.getInt(calendarid);
							tmp.description = managedCursor.getString(noteid);
							tmp.title = managedCursor.getString(titleid);
							tmp.dtstart = managedCursor.getLong(starttimeid);
							tmp.dtend = managedCursor.getLong(endtimeid);
							tmp.eventLocation = managedCursor.getString(locationid);
							tmp.hasAlarm = managedCursor.getInt(isalarmid);
							tmp.allDay = managedCursor.getInt(isalldayid);
							if (result == null)
								result = new ArrayList<Events>();
							result.add(tmp);
						}
						if (!managedCursor.moveToNext()) break;
					}
				}
			}
		} catch (Exception ex) {
			// Any list built before the exception is dropped, and the caller gets null.
			Log.e(context.getString(R.string.app_name), "JCalendar - readEvents " + ex.getMessage());
			result = null;
		}

		// Closing after the try block releases the cursor whether the read succeeded or threw.
		if (managedCursor != null) {
			managedCursor.close();
		}
		// Collections.sort needs Events to be Comparable; an unsorted result keeps the provider's
		// row order.
		if ((sort) && (result != null)) {
			Collections.sort(result);
		}
		return result;
	}

	/**
	 * onlyfuture uses the current time as the lower bound, otherwise 0, which reads all events of
	 * the calendar.
	 */
	public static ArrayList<Events> readEvents(Context context, int calid, boolean onlyfuture) {
		if (onlyfuture)
			return readEvents(context, calid, System.currentTimeMillis(), false);
		else
			return readEvents(context, calid, 0, false);
	}

	/**
	 * Moves every event of oldid to newid by deleting it and adding a copy, so each moved event
	 * gets a new id, and its reminders are deleted with the old row and not copied. The count
	 * increases for each event read, whatever addEvent returns.
	 */
	public static int updateEventsWithCalendarId(Context context, int oldid, int newid) {
		int result = 0;
		ArrayList<Events> listevents = readEvents(context, oldid, 0, false);
		if (listevents != null) {
			for (int n = 0; n < listevents.size(); n++) {
				deleteEvent(context, listevents.get(n)._id, oldid);
				listevents.get(n).calendar_id = newid;
				addEvent(context, listevents.get(n));
				result++;
			}
		}
		return result;
	}

	public static ArrayList<Events> readEvents(Context context, int calid, boolean onlyfuture, boolean sort) {
		if (onlyfuture) {
			return readEvents(context, calid, System.currentTimeMillis(), sort);
		} else {
			return readEvents(context, calid, 0, sort);
		}
	}

	/**
	 * Looks up one event by id and returns null when it does not exist, is flagged deleted or the
	 * query throws.
	 */
	public static Events readEvent(Context context, int eventid) {
		Uri calendar = Uri.parse(getCalendarUriBase() + "/events");
		Cursor managedCursor = null;
		String[] projection = new String[]{"_id", "calendar_id", "eventLocation", "title", "deleted", "allDay", "description", "dtstart", "dtend", "hasAlarm"};
		Events result = null;

		try {
			managedCursor = context.getContentResolver().query(calendar, projection,
					"_id" + "=" + String.valueOf(eventid),
					new String[]{},
					null);
			if (managedCursor != null) {
				if (managedCursor.moveToFirst()) {
					int calendarid = managedCursor.getColumnIndex("calendar_id");
					int idid = managedCursor.getColumnIndex("_id");
					int titleid = managedCursor.getColumnIndex("title");
					int locationid = managedCursor.getColumnIndex("eventLocation");
					int noteid = managedCursor.getColumnIndex("description");
					int starttimeid = managedCursor.getColumnIndex("dtstart");
					int endtimeid = managedCursor.getColumnIndex("dtend");
					int isalarmid = managedCursor.getColumnIndex("hasAlarm");
					int isalldayid = managedCursor.getColumnIndex("allDay");
					int deletedid = managedCursor.getColumnIndex("deleted");
					int deleted = managedCursor.getInt(deletedid);
					if (deleted == 0) {
						result = new Events();
						result._id = managedCursor.getInt(idid);
						result.calendar_id = managedCursor.getInt(calendarid);
						result.description = managedCursor.getString(noteid);
						result.title = managedCursor.getString(titleid);
						// The start time is cut to the whole minute in the default time zone
						// before it is stored in the result.
						GregorianCalendar calfrom = new GregorianCalendar(TimeZone.getDefault());
						calfrom.setTimeInMillis(managedCursor.getLong(starttimeid));
						calfrom.set(GregorianCalendar.SECOND, 0);
						calfrom.set(GregorianCalendar.MILLISECOND, 0);
						result.dtstart = calfrom.getTimeInMillis();
						calfrom.setTimeInMillis(managedCursor.getLong(endtimeid));
						calfrom.set(GregorianCalendar.SECOND, 0);
						calfrom.set(GregorianCalendar.MILLISECOND, 0);
						result.dtend = calfrom.getTimeInMillis();
						result.dtend = managedCursor.getLong(endtimeid);
						result.eventLocation = managedCursor.getString(locationid);
						result.hasAlarm = managedCursor.getInt(isalarmid);
						result.allDay = managedCursor.getInt(isalldayid);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - readEvent " + ex.getMessage());
			result = null;
		}
		if (managedCursor != null) {
			managedCursor.close();
		}
		return result;
	}

	public static ArrayList<Events> getEventsFromDateAll(Context context, int day, int month, int year) {
		return getEventsFromDateAll(context, day, month, year, null);
	}

	/**
	 * Merges one day's events from all calendars that getCalendars lists, then sorts them. It
	 * returns an empty list, not null, when there are no calendars or no matches. A non-null elist
	 * is filtered once in place of the per-calendar queries.
	 */
	public static ArrayList<Events> getEventsFromDateAll(Context context, int day, int month, int year, ArrayList<Events> elist) {
		ArrayList<Events> result = new ArrayList<Events>();
		ArrayList<Calendar> listcal = JCalendar.getCalendars(context);
		if (listcal != null) {
			if (listcal.size() > 0) {
				for (int n = 0; n < listcal.size(); n++) {
					if (result == null)
						result = new ArrayList<Events>();
					ArrayList<Events> l = JCalendar.getEventsFromDate(context, listcal.get(n)._id, day, month, year, elist);
					if (l != null)
						result.addAll(l);
					// When elist is given, getEventsFromDate filters that list and ignores the
					// calendar id, so a second pass would add the same events again.
					if (elist != null)
						break;
				}
			}
		}
		if (result != null) {
			Collections.sort(result);
		}
		return result;
	}

	public static ArrayList<Events> getEventsFromDate(Context context, int calid, int day, int month, int year) {
		return getEventsFromDate(context, calid, day, month, year, null);
	}

	/**
	 * Filters elist when it is given, otherwise every event of calid read from the provider.
	 * Returns null when reading fails or nothing matches, unlike getEventsFromDateAll, which
	 * returns an empty list.
	 */
	public static ArrayList<Events> getEventsFromDate(Context context, int calid, int day, int month, int year, ArrayList<Events> elist) {
		ArrayList<Events> result = null;
		ArrayList<Events> allEvents = elist;
		if (allEvents == null) {
			allEvents = JCalendar.readEvents(context, calid, false);
		}
		if (allEvents != null) {
			for (int n = 0; n < allEvents.size(); n++) {
				// The day is taken from the start time in the default time zone; month is
				// zero-based as in GregorianCalendar, so day 5, month 2, year 2024 matches 5 March
				// 2024, and an event running past midnight matches only the day it starts.
				GregorianCalendar ca = new GregorianCalendar(TimeZone.getDefault());
				ca.setTimeInMillis(allEvents.get(n).dtstart);
				if ((ca.get(GregorianCalendar.DAY_OF_MONTH) == day) && (ca.get(GregorianCalendar.MONTH) == month) && (ca.get(GregorianCalendar.YEAR) == year)) {
					if (result == null)
						result = new ArrayList<Events>();
					result.add(allEvents.get(n));
				}
			}
			if (result != null) {
				Collections.sort(result);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Reads all events of calid on each call and keeps those whose start falls in the given
	 * zero-based month and year; null on a failed read or no match.
	 */
	public static ArrayList<Events> getEventsFromMonth(Context context, int calid, int month, int year) {
		ArrayList<Events> result = null;
		ArrayList<Events> allEvents = JCalendar.readEvents(context, calid, false);
		if (allEvents != null) {
			for (int n = 0; n < allEvents.size(); n++) {
				GregorianCalendar ca = new GregorianCalendar(TimeZone.getDefault());
				ca.setTimeInMillis(allEvents.get(n).dtstart);
				if ((ca.get(GregorianCalendar.MONTH) == month) && (ca.get(GregorianCalendar.YEAR) == year)) {
					if (result == null)
						result = new ArrayList<Events>();
					result.add(allEvents.get(n));
				}
			}
			if (result != null) {
				Collections.sort(result);
			}
			return result;
		} else
			return null;
	}

	/**
	 * Inserts a calendar row named calname and reports true only when the provider returns a URI
	 * for the new row; exceptions are logged and give false.
	 */
	public static boolean addCalender(Context context, String calname) {
		boolean result = false;
		Uri calendar = Uri.parse(getCalendarUriBase() + "/calendars");
		ContentResolver cr = context.getContentResolver();
		String accname = null;
		AccountManager am = AccountManager.get(context);
		Account[] list = am.getAccounts();
		if (list != null) {
			for (int n = 0; n < list.length; n++) {
				// The first account of type com.google found in the account list becomes the sync
				// owner of the new calendar.
				if (list[n].type.equals("com.google")) {
					accname = list[n].name;
					break;
				}
			}
		}

		try {
			ContentValues cal = new ContentValues();
			cal.put("name", calname);
			// Without such an account, only the name column is inserted.
			if (accname != null) {
				cal.put("_sync_account", accname);
				cal.put("_sync_account_type", "com.google");
				cal.put("location", "Berlin");
				cal.put("timezone", "UTC");
				cal.put("displayName", calname);
				cal.put("access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
				cal.put("ownerAccount", accname);
			}
			Uri newRow = cr.insert(calendar, cal);
			if (newRow != null)
				result = true;
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - addCalender " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns the number of reminder rows removed for the event, 0 when it had none.
	 */
	public static int deleteReminders(Context context, int eventid) {
		Uri calendar = Uri.parse(getCalendarUriBase() + "/reminders");
		ContentResolver cr = context.getContentResolver();
		return cr.delete(calendar, "event_id" + "=" + String.valueOf(eventid), null);
	}

	/**
	 * Returns the event's reminders in provider order, or null when it has none or the query
	 * throws.
	 */
	public static ArrayList<Reminders> readReminders(Context context, int eventid) {
		Uri calendar = Uri.parse(getCalendarUriBase() + "/reminders");
		Cursor managedCursor = null;
		String[] projection = new String[]{"_id", "event_id", "method", "minutes"};
		ArrayList<Reminders> result = null;
		try {
			managedCursor = context.getContentResolver().query(calendar, projection,
					"event_id" + "=" + String.valueOf(eventid),
					new String[]{},
					null);
			if (managedCursor != null) {
				if (managedCursor.moveToFirst()) {
					int idid = managedCursor.getColumnIndex("_id");
					int eventid_id = managedCursor.getColumnIndex("event_id");
					int reminders_method = managedCursor.getColumnIndex("method");
					int reminders_minutes = managedCursor.getColumnIndex("minutes");
					while (true) {
						Reminders tmp = new Reminders();
						tmp._id = managedCursor.getInt(idid);
						tmp.event_id = managedCursor.getInt(eventid_id);
						tmp.method = managedCursor.getInt(reminders_method);
						tmp.minutes = managedCursor.getInt(reminders_minutes);
						if (result == null)
							result = new ArrayList<Reminders>();
						result.add(tmp);
						if (!managedCursor.moveToNext()) break;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - readReminders " + ex.getMessage());
			result = null;
		}
		if (managedCursor != null) {
			managedCursor.close();
		}
		return result;
	}

	/**
	 * Returns the id of the new reminder row, or -1 when the insert returns no URI or throws.
	 */
	public static int addReminder(Context context, Reminders obj) {
		int result = -1;
		Uri calendar = Uri.parse(getCalendarUriBase() + "/reminders");
		ContentResolver cr = context.getContentResolver();
		try {
			ContentValues cv = new ContentValues();
			cv.put("event_id", obj.event_id);
			cv.put("method", obj.method);
			cv.put("minutes", obj.minutes);
			Uri newRow = cr.insert(calendar, cv);
			if (newRow != null) {
				String rid = newRow.getPathSegments().get(newRow.getPathSegments().size() - 1);
				result = Integer.parseInt(rid);
			}
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - addReminder " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Reminders are deleted first, then the event by its item URI and again by an _id selection;
	 * the returned count comes from the second delete.
	 */
	public static int deleteEvent(Context context, int eventid, int calid) {  //calid wird nicht verwendet
		deleteReminders(context, eventid);
		Uri calendar = Uri.parse(getCalendarUriBase() + "/events");
		Uri deleteEventUri = Uri.withAppendedPath(calendar, String.valueOf(eventid));
		ContentResolver cr = context.getContentResolver();
		cr.delete(deleteEventUri, null, null);
		return cr.delete(calendar, "_id" + "=" + String.valueOf(eventid), null);
	}

	/**
	 * Returns the new event id parsed from the last segment of the returned URI, or -1 on failure.
	 * The passed object is changed: its start and end are cut to the whole minute.
	 */
	public static int addEvent(Context context, Events obj) {
		int result = -1;
		Uri calendar = Uri.parse(getCalendarUriBase() + "/events");
		ContentResolver cr = context.getContentResolver();
		try {
			ContentValues cv = new ContentValues();
			cv.put("description", obj.description);
			cv.put("eventLocation", obj.eventLocation);
			cv.put("title", obj.title);
			cv.put("allDay", obj.allDay);
			cv.put("calendar_id", obj.calendar_id);
			// Both times are cut to the whole minute in the default time zone, e.g. an end of
			// 18:30:59.999 is stored as 18:30:00.000.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			cal.setTimeInMillis(obj.dtend);
			cal.set(GregorianCalendar.SECOND, 0);
			cal.set(GregorianCalendar.MILLISECOND, 0);
			obj.dtend = cal.getTimeInMillis();
			cal.setTimeInMillis(obj.dtstart);
			cal.set(GregorianCalendar.SECOND, 0);
			cal.set(GregorianCalendar.MILLISECOND, 0);
			obj.dtstart = cal.getTimeInMillis();
			cv.put("dtend", obj.dtend);
			cv.put("dtstart", obj.dtstart);
			cv.put("eventStatus", obj.eventStatus);
			cv.put("guestsCanModify", obj.guestsCanModify);
			cv.put("guestsCanInviteOthers", obj.guestsCanInviteOthers);
			cv.put("guestsCanSeeGuests", obj.guestsCanSeeGuests);
			cv.put("eventTimezone", obj.eventTimezone);
			cv.put("hasAlarm", obj.hasAlarm);
			Uri newRow = cr.insert(calendar, cv);
			if (newRow != null) {
				String eventid = newRow.getPathSegments().get(newRow.getPathSegments().size() - 1);
				result = Integer.parseInt(eventid);
			}
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - addEvent " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Lists calendars with a non-empty name; returns null when the provider gives no rows or
	 * throws.
	 */
	public static ArrayList<Calendar> getCalendars(Context context) {
		String[] projection = new String[]{"_id", "name"};
		Uri calendars = Uri.parse(getCalendarUriBase() + "/calendars");
		ArrayList<Calendar> result = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(calendars, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int nameid = cursor.getColumnIndex("name");
					int idid = cursor.getColumnIndex("_id");
					while (true) {
						Calendar tmp = new Calendar();
						tmp._id = cursor.getInt(idid);
						tmp.name = cursor.getString(nameid);
						if (result == null)
							result = new ArrayList<Calendar>();
						// The list is created before this check, so rows that all have empty or
						// null names give an empty list rather than null.
						if ((tmp.name != null) && (tmp.name.length() > 0))
							result.add(tmp);
						if (!cursor.moveToNext()) break;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(context.getString(R.string.app_name), "JCalendar - getCalendars " + ex.getMessage());
			result = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

}
