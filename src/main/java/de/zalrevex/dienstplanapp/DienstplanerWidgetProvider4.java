/*
 * Lets widgets start and stop a heater by SMS through WebastoSMS, and shows the result. The widget
 * buttons send ACTION_START or ACTION_STOP broadcasts back to this provider. onReceive picks a
 * WebastoSMS variant from the stored version and sends the command with the stored PIN. It then
 * posts a success or error notification and, on success, recolours the widgets of this provider
 * and of DienstplanerWidgetProvider5 and binds their buttons again. A successful start also
 * schedules WebastoAlarm2 for the stored number of minutes later. updateAppWidget and onUpdate
 * both bind the buttons on every instance of this provider, whatever ids they are given.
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
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoAlarm2;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoSMS;

public class DienstplanerWidgetProvider4 extends AppWidgetProvider {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "DienstplanerWidgetProvider4";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		ctx = context;

		if (intent.getAction().equals(ACTION_START)) {
			// Start
			WebastoSMS ws = null;
			if (ws == null) {
				if (MyPreferences.getWebastoVersion(ctx) == null) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, false);
				} else if (MyPreferences.getWebastoVersion(ctx).equals("3")) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, false);
				} else if (MyPreferences.getWebastoVersion(ctx).equals("2")) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, true);
				}
			}
			// The boolean from startHeizung decides the notification text and whether the widgets
			// are recoloured and the alarm is set.
			if (ws.startHeizung(MyPreferences.getWebastoPin(ctx))) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) ctx
						.getSystemService(ns);
				int icon = R.drawable.icon;
				CharSequence tickerText = ctx.getString(R.string.app_name);
				long when = System.currentTimeMillis();

				CharSequence contentTitle = ctx
						.getString(R.string.app_name);
				CharSequence contentText = ctx
						.getString(R.string.webasto_alarm_ok1);

				Intent notificationIntent = new Intent(ctx,
						DienstplanerMain.class);
				// With request code 0 and flags 0, an existing matching PendingIntent for
				// DienstplanerMain is reused unchanged; tapping the notification opens that
				// activity.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText,
						when);

				notification.setLatestEventInfo(ctx, contentTitle,
						contentText, contentIntent);
				// The notification alerts only once and is removed when tapped.
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Every notification in this class uses this same id, so a new start or stop
				// result replaces the previous notification instead of adding another.
				int SERVICE_NOTIFICATIONS = 998889966;
				mNotificationManager.notify(SERVICE_NOTIFICATIONS,
						notification);

				ComponentName thisAppWidget = new ComponentName(context,
						DienstplanerWidgetProvider4.class);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(ctx);
				int[] ids = appWidgetManager
						.getAppWidgetIds(thisAppWidget);
				for (int appWidgetId : ids) {
					RemoteViews remoteViews = new RemoteViews(context
							.getPackageName(), R.layout.widget4layout);

					// A red background on every instance of this provider marks the heater as
					// started.
					remoteViews.setInt(R.id.widget_webasto_laybackground,
							"setBackgroundColor", Color.parseColor("#FF5555"));

					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
				// The colour-only views replace the widget's views: set the buttons again.
				updateAppWidget(ctx, appWidgetManager, 0);
				// DienstplanerWidgetProvider5 instances get the same colour with their own layout,
				// and then its static updateAppWidget is called with id 0, as is done for this
				// provider above.
				ComponentName thisAppWidget2 = new ComponentName(ctx,
						DienstplanerWidgetProvider5.class);

				int[] ids2 = appWidgetManager
						.getAppWidgetIds(thisAppWidget2);
				for (int appWidgetId : ids2) {
					RemoteViews remoteViews = new RemoteViews(ctx
							.getPackageName(), R.layout.widget5layout);

					remoteViews.setInt(R.id.widget_webasto_laybackground,
							"setBackgroundColor", Color.parseColor("#FF5555"));

					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
				DienstplanerWidgetProvider5.updateAppWidget(ctx, appWidgetManager, 0);
				// The alarm time is now plus the stored minutes in milliseconds; 30 minutes, for
				// example, gives now + 1,800,000 ms.
				WebastoAlarm2.startAlarm(
						ctx,
						System.currentTimeMillis()
								+ (MyPreferences.getWebastoMins(ctx) * 60000));
			} else

			{
				// On failure only an error notification is posted; the widget colours stay as they
				// were and no alarm is set.
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) ctx
						.getSystemService(ns);
				int icon = R.drawable.icon;
				CharSequence tickerText = ctx.getString(R.string.app_name);
				long when = System.currentTimeMillis();

				CharSequence contentTitle = ctx
						.getString(R.string.app_name);
				CharSequence contentText = ctx
						.getString(R.string.webasto_alarm_err1);

				Intent notificationIntent = new Intent(ctx,
						DienstplanerMain.class);
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText,
						when);

				notification.setLatestEventInfo(ctx, contentTitle,
						contentText, contentIntent);
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				int SERVICE_NOTIFICATIONS = 998889966;
				mNotificationManager.notify(SERVICE_NOTIFICATIONS,
						notification);

			}

		} else if (intent.getAction().equals(ACTION_STOP)) {
			// The same version rule picks the WebastoSMS variant for stopping as for starting.
			WebastoSMS ws = null;
			if (ws == null) {
				if (MyPreferences.getWebastoVersion(ctx) == null) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, false);
				} else if (MyPreferences.getWebastoVersion(ctx).equals("3")) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, false);
				} else if (MyPreferences.getWebastoVersion(ctx).equals("2")) {
					ws = new WebastoSMS(ctx, MyPreferences
							.getWebastoRufnummer(ctx), false, true);
				}
			}
			// A successful stop posts the options_ok1 text and turns both kinds of widget grey
			// with #888888; no alarm is scheduled on this path.
			if (ws.stop(MyPreferences.getWebastoPin(ctx))) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) ctx
						.getSystemService(ns);
				int icon = R.drawable.icon;
				CharSequence tickerText = ctx.getString(R.string.app_name);
				long when = System.currentTimeMillis();

				CharSequence contentTitle = ctx
						.getString(R.string.app_name);
				CharSequence contentText = ctx
						.getString(R.string.webasto_options_ok1);

				Intent notificationIntent = new Intent(ctx,
						DienstplanerMain.class);
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText,
						when);

				notification.setLatestEventInfo(ctx, contentTitle,
						contentText, contentIntent);
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				int SERVICE_NOTIFICATIONS = 998889966;
				mNotificationManager.notify(SERVICE_NOTIFICATIONS,
						notification);

				ComponentName thisAppWidget = new ComponentName(ctx,
						DienstplanerWidgetProvider4.class);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(ctx);
				int[] ids = appWidgetManager
						.getAppWidgetIds(thisAppWidget);
				for (int appWidgetId : ids) {
					RemoteViews remoteViews = new RemoteViews(ctx
							.getPackageName(), R.layout.widget4layout);

					remoteViews.setInt(R.id.widget_webasto_laybackground,
							"setBackgroundColor", Color.parseColor("#888888"));

					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
				// The buttons are bound again after the colour-only update, as on the start path.
				updateAppWidget(ctx, appWidgetManager, 0);

				ComponentName thisAppWidget2 = new ComponentName(ctx,
						DienstplanerWidgetProvider5.class);

				int[] ids2 = appWidgetManager
						.getAppWidgetIds(thisAppWidget2);
				for (int appWidgetId : ids2) {
					RemoteViews remoteViews = new RemoteViews(ctx
							.getPackageName(), R.layout.widget5layout);

					remoteViews.setInt(R.id.widget_webasto_laybackground,
							"setBackgroundColor", Color.parseColor("#888888"));

					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
				DienstplanerWidgetProvider5.updateAppWidget(ctx, appWidgetManager, 0);
			} else

			{
				// A failed stop posts the options_err1 text and leaves the widgets unchanged.
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) ctx
						.getSystemService(ns);
				int icon = R.drawable.icon;
				CharSequence tickerText = ctx.getString(R.string.app_name);
				long when = System.currentTimeMillis();

				CharSequence contentTitle = ctx
						.getString(R.string.app_name);
				CharSequence contentText = ctx
						.getString(R.string.webasto_options_err1);

				Intent notificationIntent = new Intent(ctx,
						DienstplanerMain.class);
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText,
						when);

				notification.setLatestEventInfo(ctx, contentTitle,
						contentText, contentIntent);
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				int SERVICE_NOTIFICATIONS = 998889966;
				mNotificationManager.notify(SERVICE_NOTIFICATIONS,
						notification);

			}
		}
	}

	/**
	 * onReceive compares incoming actions against these strings, and the button intents below set
	 * the same values, so both sides read the same fields.
	 */
	public static String ACTION_START = "startwebasto";

	public static String ACTION_STOP = "stopwebasto";

	/**
	 * Context shared by onReceive and updateAppWidget; the start and stop paths call the
	 * WebastoSMS and MyPreferences methods with it.
	 */
	private static Context ctx;

	/**
	 * The appWidgetId argument is not read; all instances of this provider are looked up and
	 * bound, which is why callers pass 0.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		if (ctx == null)
			ctx = context;

		ComponentName thisAppWidget = new ComponentName(context,
				DienstplanerWidgetProvider4.class);
		int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int id : ids) {
			RemoteViews remoteViews = new RemoteViews(context
					.getPackageName(), R.layout.widget4layout);

			Intent intentstart = new Intent(context,
					DienstplanerWidgetProvider4.class);
			intentstart
					.setAction(DienstplanerWidgetProvider4.ACTION_START);

			Intent intentstop = new Intent(context,
					DienstplanerWidgetProvider4.class);
			intentstop
					.setAction(DienstplanerWidgetProvider4.ACTION_STOP);

			// Both broadcasts use request code 0 but stay separate PendingIntents because their
			// intents differ in action; flags 0 reuse a matching existing one as it was created.
			remoteViews.setOnClickPendingIntent(R.id.widget_webasto_start,
					PendingIntent.getBroadcast(context, 0, intentstart, 0));
			remoteViews.setOnClickPendingIntent(R.id.widget_webasto_stop,
					PendingIntent.getBroadcast(context, 0, intentstop, 0));
			appWidgetManager.updateAppWidget(id, remoteViews);

		}

	}

	/**
	 * Binds every instance found for this provider, not only appWidgetIds, with the same start and
	 * stop broadcasts as updateAppWidget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (ctx == null)
			ctx = context;

		ComponentName thisAppWidget = new ComponentName(context,
				DienstplanerWidgetProvider4.class);
		int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetId : ids) {
			RemoteViews remoteViews = new RemoteViews(context
					.getPackageName(), R.layout.widget4layout);

			Intent intentstart = new Intent(context,
					DienstplanerWidgetProvider4.class);
			intentstart
					.setAction(DienstplanerWidgetProvider4.ACTION_START);

			Intent intentstop = new Intent(context,
					DienstplanerWidgetProvider4.class);
			intentstop
					.setAction(DienstplanerWidgetProvider4.ACTION_STOP);

			remoteViews.setOnClickPendingIntent(R.id.widget_webasto_start,
					PendingIntent.getBroadcast(context, 0, intentstart, 0));
			remoteViews.setOnClickPendingIntent(R.id.widget_webasto_stop,
					PendingIntent.getBroadcast(context, 0, intentstop, 0));
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		}

	}
}
