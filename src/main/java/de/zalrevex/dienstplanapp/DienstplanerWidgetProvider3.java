/*
 * Shows nearby fuel stations and their prices in a home-screen widget. Each update binds the fuel
 * and radius buttons to dialog activities and binds the refresh button to a broadcast back to this
 * provider. It then asks the network location provider for a position, with this object as the
 * listener. A location fix starts a worker thread that, when online, queries JGetTankList with the
 * stored fuel name and radius. The thread rebuilds the widget with up to twelve result rows and
 * pushes it to every instance. The static context kept from the first update is what the worker
 * thread and the location calls use.
 */
package de.zalrevex.dienstplanapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogA1;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA2;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA3;
import de.zalrevex.dienstplanapp.logik.tanken.ERGEBNIS_TANKEN;
import de.zalrevex.dienstplanapp.logik.tanken.JGetTankList;
import de.zalrevex.dienstplanapp.logik.tanken.MEHR_TANKEN;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DienstplanerWidgetProvider3 extends AppWidgetProvider implements
		LocationListener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "DienstplanerWidgetProvider3";

	/**
	 * Only ACTION_REFRESH is set on an intent here; any broadcast that reaches onReceive leads to
	 * a full update anyway, whatever its action.
	 */
	public static String ACTION_DIALOGSPRIT = "changesprit";
	public static String ACTION_DIALOGRADIUS = "changeraduis";
	public static String ACTION_REFRESH = "refreshtank";

	/**
	 * Every broadcast, including the refresh tap, ends in onUpdate for all instances of this
	 * provider rather than only the ids in the intent, so each one also requests a new location.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		ComponentName thisWidget = new ComponentName(context,
				DienstplanerWidgetProvider3.class);
		if (thisWidget != null) {
			int[] allWidgetIds = AppWidgetManager.getInstance(
					context).getAppWidgetIds(thisWidget);
			onUpdate(context, AppWidgetManager.getInstance(context),
					allWidgetIds);
		}
	}

	/**
	 * Created lazily in onUpdate; the worker thread in onLocationChanged uses the same instance to
	 * remove this listener after a fix is handled.
	 */
	private LocationManager locationManager;

	/**
	 * Set from the first context passed to onUpdate and not replaced later; the worker thread and
	 * every PendingIntent built here rely on it being set before a location arrives.
	 */
	private static Context ctx;

	private static DienstplanerWidgetProvider3 _self;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (DienstplanerWidgetProvider3.ctx == null) {
			DienstplanerWidgetProvider3.ctx = context;
		}
		_self = this;

		RemoteViews remoteViews = new RemoteViews(
				DienstplanerWidgetProvider3.ctx.getPackageName(),
				R.layout.widget3layout);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The defaults "Super E10" and 5 km apply until other values are stored; radius 5, for
		// example, gives the label "Umkreis (5 km)".
		String sprit = prefs.getString("SPRIT", "Super E10");
		int radius = prefs.getInt("RADIUS", 5);
		// One RemoteViews object is filled once and reused for each id, so every instance gets the
		// same labels and bindings.
		for (int widgetId : appWidgetIds) {
			Intent isprit = new Intent(DienstplanerWidgetProvider3.ctx,
					WidgetDialogA1.class);
			// Request codes 1101 and 1102 keep the two activity PendingIntents apart;
			// FLAG_UPDATE_CURRENT updates a matching existing one in place.
			remoteViews.setOnClickPendingIntent(R.id.btn_sprit,
					PendingIntent.getActivity(DienstplanerWidgetProvider3.ctx,
							1101, isprit, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent iradius = new Intent(DienstplanerWidgetProvider3.ctx,
					WidgetDialogA2.class);
			remoteViews.setOnClickPendingIntent(R.id.btn_radius,
					PendingIntent.getActivity(DienstplanerWidgetProvider3.ctx,
							1102, iradius, PendingIntent.FLAG_UPDATE_CURRENT));

			// Tapping refresh sends ACTION_REFRESH to this provider, which onReceive turns into
			// another onUpdate and so into another location request.
			Intent intentrefresh = new Intent(context,
					DienstplanerWidgetProvider3.class);
			intentrefresh.setAction(DienstplanerWidgetProvider3.ACTION_REFRESH);
			remoteViews.setOnClickPendingIntent(R.id.tankrefresh,
					PendingIntent.getBroadcast(context, 0, intentrefresh,
							PendingIntent.FLAG_UPDATE_CURRENT));

			remoteViews.setTextViewText(R.id.btn_radius, "Umkreis ("
					+ String.valueOf(radius) + " km)");

			remoteViews.setTextViewText(R.id.btn_sprit, sprit);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		if (locationManager == null)
			locationManager = (LocationManager) DienstplanerWidgetProvider3.ctx
					.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is asked; if it is disabled, no request is made and the
		// station list keeps its last content. Fixes may come every 2000 ms or 500 m, but the
		// listener is removed once a fix is handled.
		if (locationManager != null) {
			// versuch, über wireless den standort zu holen!
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 2000, 500, this);

			}
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// The lookup and the widget rebuild run on a new thread, off the thread that delivered the
		// location.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// When offline, no query is made and the widget is left as it is, but the listener
				// is still removed below.
				if (DienstplanerMain.checkifonline(DienstplanerWidgetProvider3.ctx)) {

					JGetTankList tanke = new JGetTankList(
							DienstplanerWidgetProvider3.ctx);
					MEHR_TANKEN mehrtanken = new MEHR_TANKEN();
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(DienstplanerWidgetProvider3.ctx);

					String sprit = prefs
							.getString("SPRIT", "Super E10");
					int radius = prefs.getInt("RADIUS", 5);
					// Maps the stored fuel name to the id string passed to the query; "Diesel",
					// for example, gives "4". A name not listed here leaves fuel_id as MEHR_TANKEN
					// sets it.
					if (sprit.equalsIgnoreCase("Diesel"))
						mehrtanken.fuel_id = "4";
					else if (sprit.equalsIgnoreCase("Erdgas CNG"))
						mehrtanken.fuel_id = "13";
					else if (sprit.equalsIgnoreCase("Autogas LPG"))
						mehrtanken.fuel_id = "12";
					else if (sprit.equalsIgnoreCase("Super E10"))
						mehrtanken.fuel_id = "1";
					else if (sprit.equalsIgnoreCase("Super"))
						mehrtanken.fuel_id = "2";
					else if (sprit.equalsIgnoreCase("Super Plus"))
						mehrtanken.fuel_id = "3";
					mehrtanken.lat = String.valueOf(location.getLatitude());
					mehrtanken.lon = String.valueOf(location.getLongitude());
					mehrtanken.radius = radius;
					ArrayList<ERGEBNIS_TANKEN> result = tanke
							.getTankList(mehrtanken);
					// A fresh RemoteViews replaces the whole widget, so the labels and all the
					// click bindings are set again here, not only the list.
					RemoteViews remoteViews = new RemoteViews(
							DienstplanerWidgetProvider3.ctx.getPackageName(),
							R.layout.widget3layout);

					remoteViews.setTextViewText(R.id.btn_radius, "Umkreis ("
							+ String.valueOf(radius) + " km)");

					remoteViews.setTextViewText(R.id.btn_sprit, sprit);

					// Clears the list container before the rows are added, so rows from an earlier
					// lookup are not kept.
					remoteViews.removeAllViews(R.id.linSprit);
					Intent isprit = new Intent(
							DienstplanerWidgetProvider3.ctx,
							WidgetDialogA1.class);
					remoteViews.setOnClickPendingIntent(R.id.btn_sprit,
							PendingIntent.getActivity(
									DienstplanerWidgetProvider3.ctx, 1101,
									isprit,
									PendingIntent.FLAG_UPDATE_CURRENT));

					Intent iradius = new Intent(
							DienstplanerWidgetProvider3.ctx,
							WidgetDialogA2.class);
					remoteViews.setOnClickPendingIntent(R.id.btn_radius,
							PendingIntent.getActivity(
									DienstplanerWidgetProvider3.ctx, 1102,
									iradius,
									PendingIntent.FLAG_UPDATE_CURRENT));
					Intent intentrefresh = new Intent(
							DienstplanerWidgetProvider3.ctx,
							DienstplanerWidgetProvider3.class);
					intentrefresh
							.setAction(DienstplanerWidgetProvider3.ACTION_REFRESH);
					remoteViews.setOnClickPendingIntent(R.id.tankrefresh,
							PendingIntent.getBroadcast(
									DienstplanerWidgetProvider3.ctx, 0,
									intentrefresh,
									PendingIntent.FLAG_UPDATE_CURRENT));
					// Tippen auf die Liste: alle Tankstellen im Umkreis (WidgetDialogA3)
					Intent iliste = new Intent(DienstplanerWidgetProvider3.ctx, WidgetDialogA3.class);
					// The coordinates of this fix travel as string extras; with request code 1103
					// and FLAG_UPDATE_CURRENT, a later fix overwrites the extras of the same
					// PendingIntent.
					iliste.putExtra("lat", mehrtanken.lat);
					iliste.putExtra("lon", mehrtanken.lon);
					remoteViews.setOnClickPendingIntent(R.id.linSprit, PendingIntent.getActivity(
							DienstplanerWidgetProvider3.ctx, 1103, iliste, PendingIntent.FLAG_UPDATE_CURRENT));
					if (result != null) {
						// At most 12 rows are added even when the query returns more; a null
						// result leaves the list empty.
						for (int n = 0; n < result.size() && n < 12; n++) {

							RemoteViews newView = new RemoteViews(
									DienstplanerWidgetProvider3.ctx
											.getPackageName(),
									R.layout.listitemremote);
							// lastupdate is passed to the Date constructor as milliseconds since
							// the epoch and shown as day.month.year - hour:minute.
							String date = (new SimpleDateFormat(
									"dd.MM.yyyy - HH:mm")
									.format(new Date(result.get(n).lastupdate)));
							newView.setTextViewText(R.id.listitempreis, " "
									+ String.valueOf(result.get(n).preis));
							newView.setTextViewText(R.id.listitemname,
									result.get(n).name);
							newView.setTextViewText(R.id.listitemupdate, date);
							newView.setTextViewText(R.id.listitemaddr,
									result.get(n).addr);
							remoteViews.addView(R.id.linSprit, newView);

						}
					}
					// Pushed to every instance of this provider, not only to the ones whose update
					// requested the location.
					ComponentName thisWidget = new ComponentName(
							DienstplanerWidgetProvider3.ctx,
							DienstplanerWidgetProvider3.class);
					int[] allWidgetIds = AppWidgetManager.getInstance(
							DienstplanerWidgetProvider3.ctx).getAppWidgetIds(
							thisWidget);
					for (int widgetId : allWidgetIds)
						AppWidgetManager.getInstance(
								DienstplanerWidgetProvider3.ctx)
								.updateAppWidget(widgetId, remoteViews);

				}
				// Stops further fixes, so the next lookup waits for the next onUpdate to register
				// the listener again.
				locationManager
						.removeUpdates(DienstplanerWidgetProvider3.this);
			}

		});
		thread.start();

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
