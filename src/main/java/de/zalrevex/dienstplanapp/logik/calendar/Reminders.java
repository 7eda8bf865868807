package de.zalrevex.dienstplanapp.logik.calendar;

public class Reminders {

	public int _id;
	public int event_id;
	/**
	 * method defaults to 1 unless the caller sets it.
	 */
	public int method = 1;
	public int minutes;

}
