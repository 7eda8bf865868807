/*
 * Schedules the end-of-heating alarm with the same minute rounding and past-dropping as
 * WebastoAlarm. It broadcasts to WebastoAlarmReceiver2 with its own action and extra key, so its
 * PendingIntents stay apart from the start alarm's even when request codes coincide.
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
 * Timer für Webasto
 *
 */
public class WebastoAlarm2 {
	public static final String ALARM_TIME = "alarm_time2";

	public static final int ALARM_ID = 918273649;
	
	private static PendingIntent getSender(Context ctx, long when)
	{
		Intent intent = new Intent(ctx, WebastoAlarmReceiver2.class);
	    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    intent.putExtra(ALARM_TIME, String.valueOf(when));

	    // Request-Code aus den hinteren Stellen des Zeitstempels
	    int id = Integer.parseInt(String.valueOf(when).substring(5));
	    
	    // A different action from WebastoAlarm keeps both alarms separate when they fall into the
	    // same minute and so share a request code.
	    intent.setAction("DIENSTPLANALARM3");
	    intent.setData(null);
	    
	    return PendingIntent.getBroadcast(ctx, id, intent, 0);
	}
	
	public static void startAlarm(Context ctx, long zeit) {
		AlarmManager alarmManager = (AlarmManager)ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		
		GregorianCalendar gcal = new GregorianCalendar(TimeZone.getDefault());
		
		gcal.setTimeInMillis(zeit);
		gcal.set(Calendar.SECOND, 0); // alarms are always on minute level!
		gcal.set(Calendar.MILLISECOND, 0);

	    // Rounding happens before this check, so a time within the current minute is dropped.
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
	    // RTC_WAKEUP fires at wall-clock time and wakes the device if it sleeps.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, gcal.getTimeInMillis(), WebastoAlarm2.getSender(ctx.getApplicationContext(), gcal.getTimeInMillis()));
	}
}
