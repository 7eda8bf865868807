/*
 * Pairs an alarm's data with its registered PendingIntent, so JAlarm can find and cancel it.
 */
package de.zalrevex.dienstplanapp.logik.alarm;

import android.app.PendingIntent;

public class AlarmListObj {

	public AlarmEvent aEvent;
	public PendingIntent pIntent;
}
