/*
 * Handles the start alarm: it sends the heater's start command by SMS right away and reports the
 * outcome with one notification. The stored device version picks the command format given to
 * WebastoSMS. On success it colours both widget kinds red and lets their providers redraw texts
 * and buttons. It then schedules WebastoAlarm2 to fire once the configured heating time has
 * passed. On failure only the error notification is posted.
 */
package de.zalrevex.dienstplanapp.logik.webasto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider4;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider5;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class WebastoAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Always false here, so the settings-based block below runs.
		boolean debug=false;
		WebastoSMS sms=null;

			if (!debug)
			{
				// No stored version and version "3" use the non-TC2 format, "2" the TC2 format.
				// The third argument false makes WebastoSMS send at once instead of queueing.
				if (MyPreferences.getWebastoVersion(ctx)==null)
				{ sms = new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false, false); }
				else if (MyPreferences.getWebastoVersion(ctx).equals("3"))
				{ sms = new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false, false); }
				else if (MyPreferences.getWebastoVersion(ctx).equals("2"))
				{ sms = new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false, true); }
			}
			
		// Returns false when the previous start is less than two minutes back or the number is
		// missing or invalid; either case leads to the error branch.
		if (sms.startHeizung(MyPreferences.getWebastoPin(ctx)))
		{

			// benachrichtigen
			NotificationManager mNotificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent notificationIntent = new Intent(ctx, DienstplanerMain.class);

			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
			
			Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.app_name), System.currentTimeMillis());
			
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.webasto_alarm_ok1), contentIntent);
			
			// Alerts only once if the same id is posted again, and disappears when tapped.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// Success and error share this id, so a newer result replaces the older one.
			mNotificationManager.notify(998889966, notification);
			
			// Widgets als "Heizung läuft" einfärben
            ComponentName thisWidget5 = new ComponentName(ctx, DienstplanerWidgetProvider5.class);
            AppWidgetManager appWidgetManager5 = AppWidgetManager.getInstance(ctx);
            int[] appWidgetIds5 = appWidgetManager5.getAppWidgetIds(thisWidget5);
            for( int widgetId5 : appWidgetIds5 ) {
                RemoteViews remoteViews5 = new RemoteViews(ctx.getPackageName(), R.layout.widget5layout);

				// Red marks a running heater; WebastoAlarmReceiver2 turns it grey again when the
				// time is up.
				remoteViews5.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#FF5555"));

                // Instruct the widget manager to update the widget
                appWidgetManager5.updateAppWidget(widgetId5, remoteViews5);
            }
            // The colour-only views replace the widgets' views: set texts and buttons again.
            DienstplanerWidgetProvider5.updateAppWidget(ctx, appWidgetManager5, 0);
            ComponentName thisWidget4 = new ComponentName(ctx, DienstplanerWidgetProvider4.class);
            AppWidgetManager appWidgetManager4 = AppWidgetManager.getInstance(ctx);
            int[] appWidgetIds4 = appWidgetManager4.getAppWidgetIds(thisWidget4);
            for( int widgetId4 : appWidgetIds4 ) {
                RemoteViews remoteViews4 = new RemoteViews(ctx.getPackageName(), R.layout.widget4layout);

				remoteViews4.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#FF5555"));

                // Instruct the widget manager to update the widget
                appWidgetManager4.updateAppWidget(widgetId4, remoteViews4);
            }
            // Same redraw for the provider-4 widgets. After it the end alarm is set: with 30
            // configured minutes it fires 30 × 60000 = 1,800,000 ms after now.
            DienstplanerWidgetProvider4.updateAppWidget(ctx, appWidgetManager4, 0);
            
			// Ende der Heizdauer einplanen
			WebastoAlarm2.startAlarm(ctx, System.currentTimeMillis()+(MyPreferences.getWebastoMins(ctx)*60000));
		}
		else
		{
			// ERROR
			
			// benachrichtigen
			NotificationManager mNotificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent notificationIntent = new Intent(ctx, DienstplanerMain.class);

			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
			
			Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.app_name), System.currentTimeMillis());
			
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.webasto_alarm_err1), contentIntent);
			
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			mNotificationManager.notify(998889966, notification);
		}
		
	}

}
