/*
 * Handles the cancel broadcast for the DienstplanerWidgetProvider5 widget and draws all of its
 * instances. onReceive acts only on ACTION_CANCEL: when MyPreferences holds a timer timestamp, it
 * cancels the scheduled alarm through WebastoAlarm. If the current time lies inside the timer's
 * run window, it also sends a stop through WebastoSMS and posts a notification with the result. On
 * success it recolours the instances of both this widget and DienstplanerWidgetProvider4. It then
 * clears the stored timer and redraws through update(), which also backs onUpdate and
 * updateAppWidget. The static ctx is shared by all of these; update reads preferences and strings
 * through it, so one of the entry points must have set it first.
 */
package de.zalrevex.dienstplanapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogB1;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoAlarm;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoSMS;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DienstplanerWidgetProvider5 extends AppWidgetProvider {
	private static final String LOG_TAG="DienstplanerWidgetProvider5";
	/**
	 * Shared by every call; set by onReceive on each broadcast and by onUpdate or updateAppWidget
	 * only while still null.
	 */
	private static Context ctx=null;
	public static String ACTION_SET = "setwebasto";
	public static String ACTION_CANCEL = "cancelwebasto";
   
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as update requests, to
        // onUpdate, so those still work before the cancel check runs.
        super.onReceive(context, intent);
		ctx=context;
		Log.d("Dienstplaner","onReceive");
		if (intent.getAction().equals(DienstplanerWidgetProvider5.ACTION_CANCEL)) {
				Log.d("Dienstplaner","ACTION_CANCEL");
				// -1 is the "no timer" marker that this method writes back at the end, so a second
				// cancel press only logs.
				if (MyPreferences.getWebastoTimer(ctx)!=-1) {
					Log.d("Dienstplaner","MyPreferences.getWebastoTimer(ctx)!=-1");
			    	WebastoAlarm.cancelAlarm(ctx, MyPreferences.getWebastoTimer(ctx));
			    	// Example: a stored value of 30 minutes gives 1000*60*30 = 1800000 ms for the
			    	// run window.
			    	long minsmilli=1000*60*MyPreferences.getWebastoMins(ctx);
			    	// Example: a timer at 06:00 with 30 minutes matches only between 06:00 and
			    	// 06:30; a timer still in the future, or one already past its window, only has
			    	// its alarm cancelled above.
			    	if (MyPreferences.getWebastoTimer(ctx)+minsmilli > System.currentTimeMillis() && MyPreferences.getWebastoTimer(ctx) < System.currentTimeMillis()) {
						Log.d("Dienstplaner","Heizung läuft");
				    	WebastoSMS webasto=null;
				    	boolean sendfinished=true;
				    	if (sendfinished) {
				    		// The stored version picks the last constructor flag: null or "3" pass
				    		// false, "2" passes true.
				    		if (MyPreferences.getWebastoVersion(ctx)==null) webasto=new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false,false); else
				    		if (MyPreferences.getWebastoVersion(ctx).equals("3")) webasto=new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false,false); else
							if (MyPreferences.getWebastoVersion(ctx).equals("2")) webasto=new WebastoSMS(ctx, MyPreferences.getWebastoRufnummer(ctx), false,true);
				    	}
						// stop takes the stored PIN, and its boolean result chooses between the
						// success and error notifications.
						if (webasto.stop(MyPreferences.getWebastoPin(ctx))) {
					        NotificationManager mNotificationManager=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent notificationIntent = new Intent(ctx, DienstplanerMain.class);
					        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
					        Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.app_name), System.currentTimeMillis());
					        notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name),ctx.getString(R.string.webasto_options_ok1),contentIntent);
					        // FLAG_ONLY_ALERT_ONCE keeps a re-posted notification silent, and
					        // FLAG_AUTO_CANCEL removes it when the user taps it, which opens
					        // DienstplanerMain.
					        notification.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
					        notification.flags|=Notification.FLAG_AUTO_CANCEL;
					        // Both branches use this same id, so a newer result replaces an older
					        // notification rather than stacking.
					        mNotificationManager.notify(998889966, notification);
							ComponentName thisWidget = new ComponentName(ctx, DienstplanerWidgetProvider5.class);
				            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
				            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
				            for (int widgetId : allWidgetIds) {
				                // Each instance gets a fresh RemoteViews that carries only the new
				                // background colour.
				                RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget5layout);
								remoteViews.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#888888"));
				        		appWidgetManager.updateAppWidget(widgetId, remoteViews);
				            }
							// The DienstplanerWidgetProvider4 layout uses the same background view
							// id, so the same call recolours those instances.
							ComponentName thisWidget4 = new ComponentName(context, DienstplanerWidgetProvider4.class);
				            int[] allWidgetIds4 = appWidgetManager.getAppWidgetIds(thisWidget4);
				            for (int widgetId : allWidgetIds4) {
				                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget4layout);
								remoteViews.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#888888"));
				        		appWidgetManager.updateAppWidget(widgetId, remoteViews);
				            }
							// The colour-only views replace theirs: set their buttons again.
							DienstplanerWidgetProvider4.updateAppWidget(context, appWidgetManager, 0);
						} else {
							Intent notificationIntent = new Intent(ctx, DienstplanerMain.class);
					        NotificationManager mNotificationManager=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
					        Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.app_name), System.currentTimeMillis());
					        notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name),ctx.getString(R.string.webasto_options_err1),contentIntent);
					        notification.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
					        notification.flags|=Notification.FLAG_AUTO_CANCEL;
					        mNotificationManager.notify(998889966, notification);
						}
			    	} else Log.d("Dienstplaner","Heizung läuft nicht");
					// Runs whether or not the window matched and whether or not the stop
					// succeeded, so each cancel clears the stored timer; update then shows the
					// placeholder texts.
					MyPreferences.setWebastoTimer(context, -1L);
		            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		            update(context, appWidgetManager);
				} else Log.d("Dienstplaner","MyPreferences.getWebastoTimer(ctx)==-1");
			}
    }
 
    /**
     * Rebuilds every instance of this widget from the stored timer. It sets the time and date
     * texts and both click targets on a fresh RemoteViews, then pushes the whole view for each id.
     */
    private static void update(Context context, AppWidgetManager appWidgetManager) {
        ComponentName thisWidget = new ComponentName(context, DienstplanerWidgetProvider5.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget5layout);
            
            long timestamp=MyPreferences.getWebastoTimer(ctx);
            if (timestamp!=-1) {
	            GregorianCalendar cal=new GregorianCalendar(Locale.getDefault());
	            cal.setTimeInMillis(timestamp);
	            // The timestamp is shown as a 24-hour time and as day.month.year, formatted in the
	            // device's default time zone.
	            remoteViews.setTextViewText(R.id.textTime, new SimpleDateFormat("HH:mm").format(timestamp));
	            remoteViews.setTextViewText(R.id.textDate, new SimpleDateFormat("dd.MM.yyyy").format(timestamp));
            } else {
	            remoteViews.setTextViewText(R.id.textTime, ctx.getString(R.string.webasto_widget_timestr));
	            remoteViews.setTextViewText(R.id.textDate, ctx.getString(R.string.webasto_widget_datestr));
            }
            
            // The cancel button sends a broadcast straight back to this provider, which onReceive
            // handles as ACTION_CANCEL.
            Intent intentstop = new Intent(context, DienstplanerWidgetProvider5.class);
            intentstop.setAction(DienstplanerWidgetProvider5.ACTION_CANCEL);
            remoteViews.setOnClickPendingIntent(R.id.webasto_widget_cancel, PendingIntent.getBroadcast(context, 0, intentstop, 0));

            // The set button opens the WidgetDialogB1 activity instead of a broadcast.
            Intent intentset = new Intent(context, WidgetDialogB1.class);
            PendingIntent pendingIntent=PendingIntent.getActivity(context, 0            
                    , intentset
                    , 0);
            remoteViews.setOnClickPendingIntent(R.id.webasto_widget_set, pendingIntent);
   
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
 
    /**
     * appWidgetId is not used; every instance is redrawn. It sets ctx only when it is still null.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		if (ctx==null) ctx=context;
        update(context, appWidgetManager);
    }
 
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
		// ctx is only filled here if no earlier broadcast has set it.
		if (ctx==null) ctx=context;
        update(context, appWidgetManager);
    }
}
