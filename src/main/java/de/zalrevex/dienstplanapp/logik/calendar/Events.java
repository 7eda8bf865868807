package de.zalrevex.dienstplanapp.logik.calendar;

import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Ein Termin (Zeile der Tabelle events des Calendar-Providers), sortiert nach dtstart.
 */
public class Events implements Comparable<Events> {
	public int _id;
	public int calendar_id;
	public String title;
	public String description;
	public String eventLocation;
	public long dtstart;
	public long dtend;
	public int allDay;
	public int hasAlarm;
	// Vorgaben des Providers: bestätigt, Gäste dürfen nicht ändern, aber einladen und Gäste sehen
	public int eventStatus = CalendarContract.Events.STATUS_CONFIRMED;
	public int guestsCanModify = 0;
	public int guestsCanInviteOthers = 1;
	public int guestsCanSeeGuests = 1;
	// ohne Zeitzone lehnt der Provider das Einfügen ab
	public String eventTimezone = TimeZone.getDefault().getID();

	public int compareTo(Events another) {
		if (dtstart > another.dtstart) {
			return 1;
		} else if (dtstart < another.dtstart) {
			return -1;
		}
		return 0;
	}
}
