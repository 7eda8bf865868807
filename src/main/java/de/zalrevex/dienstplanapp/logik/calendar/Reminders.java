/*
 * Holds one event reminder row, whose method defaults to an alert.
 */
package de.zalrevex.dienstplanapp.logik.calendar;

import android.provider.CalendarContract;

public class Reminders {

	public int _id;
	public int event_id;
	public int method = CalendarContract.Reminders.METHOD_ALERT;
	public int minutes;

}
