/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts to WebastoAlarmReceiver at a
 * given time, truncated to the whole minute. Both startAlarm and cancelAlarm build their
 * PendingIntent through getSender from the same rounded time. A cancel therefore matches the
 * registered alarm only when it gets a time in the same minute.
 */
package de.zalrevex.dienstplanapp.logik.webasto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Startalarm für die Webasto-Heizung
 *
 */
public class WebastoAlarm {
	/**
	 * Extra key under which the rounded trigger time travels as a decimal string.
	 */
	public static final String ALARM_TIME = "alarm_time";

	public static final int ALARM_ID = 918273648;
	
	private static PendingIntent getSender(Context ctx, long when)
	{
		Intent intent = new Intent(ctx, WebastoAlarmReceiver.class);
	    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    intent.putExtra(ALARM_TIME, String.valueOf(when));

	    // Request-Code aus den hinteren Stellen des Zeitstempels
	    int id = Integer.parseInt(String.valueOf(when).substring(5));
	    
	    intent.setAction("DIENSTPLANALARM2");
	    intent.setData(null);
	    
	    // The request code comes from the timestamp's digits from the sixth on, e.g. 1700000040000
	    // gives "00040000" and thus 40000. Alarms in different minutes thus get distinct
	    // PendingIntents instead of replacing each other.
	    return PendingIntent.getBroadcast(ctx, id, intent, 0);
	}
	
	public static void startAlarm(Context ctx, long zeit) {
		AlarmManager alarmManager = (AlarmManager)ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getDefault());
		
		gcal.setTimeInMillis(zeit);
		gcal.set(Calendar.SECOND, 0); // alarms are always on minute level!
		gcal.set(Calendar.MILLISECOND, 0);

	    // The rounded time is compared, so a request later in the current minute already counts as
	    // past and is dropped, e.g. now 12:00:30 and a request for 12:00:45 that rounds to
	    // 12:00:00.
	    if ((gcal.getTimeInMillis() < System.currentTimeMillis()))
	    {
	    	// do not start a backwards event!
	    	Log.d(ctx.getString(R.string.app_name), "startAlarm dropped!! aktuell: "+new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(System.currentTimeMillis())+" angefordert: "+new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(gcal.getTimeInMillis()));

	    	return;
	    }
	    else
	    {
			Log.d(ctx.getString(R.string.app_name), "startAlarm: "+new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(gcal.getTimeInMillis()));
	    }
	    alarmManager.set(AlarmManager.RTC_WAKEUP, gcal.getTimeInMillis(), WebastoAlarm.getSender(ctx.getApplicationContext(), gcal.getTimeInMillis()));
	}

	public static void cancelAlarm(Context ctx, long zeit)
	{
	    AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getDefault());
		
		gcal.setTimeInMillis(zeit);
		gcal.set(Calendar.SECOND, 0); // alarms are always on minute level!
		gcal.set(Calendar.MILLISECOND, 0);
		
	    // Rebuilds the PendingIntent exactly as startAlarm did: same rounding, action and request
	    // code, so the system matches the registered alarm.
	    am.cancel(WebastoAlarm.getSender(ctx.getApplicationContext(), gcal.getTimeInMillis()));
	}

}
