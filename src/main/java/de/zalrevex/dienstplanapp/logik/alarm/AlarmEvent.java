/*
 * Plain data for one alarm request; alarmTime is epoch milliseconds and stays 0 until set.
 */
package de.zalrevex.dienstplanapp.logik.alarm;

public class AlarmEvent {

	public boolean isdienstlich, isEvent, snooze;
	public String dienststelle;
	public String info;
	public long alarmTime = 0;

}
