package de.zalrevex.dienstplanapp.logik.webasto;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider4;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider5;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

/**
 * Fired by WebastoAlarm2 when the heating time is over.
 */
public class WebastoAlarmReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Heizdauer abgelaufen: Widgets zurücksetzen
		// The stored timer is reset whether or not a provider-5 widget is placed.
		MyPreferences.setWebastoTimer(ctx, -1);
		ComponentName thisWidget = new ComponentName(ctx, DienstplanerWidgetProvider5.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for( int widgetId5 : appWidgetIds ) {
            RemoteViews remoteViews5 = new RemoteViews(ctx.getPackageName(), R.layout.widget5layout);

			// Grey undoes the red set by WebastoAlarmReceiver.
			remoteViews5.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#888888"));

            // Set the text
            remoteViews5.setTextViewText(R.id.textTime, ctx.getString(R.string.webasto_widget_timestr));
            remoteViews5.setTextViewText(R.id.textDate, ctx.getString(R.string.webasto_widget_datestr));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId5, remoteViews5);
        }
        // These views replace the widgets' views: set their buttons again.
        DienstplanerWidgetProvider5.updateAppWidget(ctx, appWidgetManager, 0);
        
        thisWidget = new ComponentName(ctx, DienstplanerWidgetProvider4.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Provider-4 widgets only get their background reset; their text stays as it is.
        for( int widgetId : appWidgetIds ) {
            RemoteViews remoteViews4 = new RemoteViews(ctx.getPackageName(), R.layout.widget4layout);

			remoteViews4.setInt(R.id.widget_webasto_laybackground, "setBackgroundColor", Color.parseColor("#888888"));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews4);
        }
        DienstplanerWidgetProvider4.updateAppWidget(ctx, appWidgetManager, 0);
	}

}
