/*
 * Lets the user pick a date and then a time in two chained dialogs, and schedules a Webasto alarm
 * for that moment. onCreate opens the date step with displayAlert(0). Its positive button stores
 * day, month and year in fields and opens displayAlert(1), the time step, which joins all five
 * values into one calendar instant. A past instant only shows an error toast. Otherwise any stored
 * timer is cancelled, the new one is saved and started, widget id 0 is redrawn and RESULT_OK is
 * set. Cancel in either step, or finishing the time step, closes the activity.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider5;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoAlarm;

import java.util.GregorianCalendar;
import java.util.Locale;

public class WidgetDialogB1 extends Activity {

	/**
	 * Assigned in onCreate before displayAlert runs, because the dialog builder and the toasts
	 * need it as their context.
	 */
	protected Context ctx = null;
	/**
	 * Stays -1 until the date step fills day, mon and year; the time step reads them back, so the
	 * date step must run first.
	 */
	private int day = -1;
	private int mon = -1;
	private int year = -1;
	private int hour = -1;
	private int minutes = -1;

	/**
	 * Reapplies the orientation chosen in the preferences each time the activity returns; a value
	 * matching none of the three strings leaves the orientation unchanged.
	 */
	public void onResume() {
		super.onResume();
		if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_portrait))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * whichalert 0 shows the date picker and any other value shows the time picker; both pickers
	 * are built on every call, but only one is put into the dialog.
	 */
	public void displayAlert(final int whichalert) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setIcon(R.drawable.icon);
		// Back cannot dismiss the dialog, so leaving it goes through one of the two buttons.
		builder.setCancelable(false);
		final DatePicker dapick = new DatePicker(this);
		dapick.setCalendarViewShown(false);
		final TimePicker timepick = new TimePicker(this);
		timepick.setIs24HourView(true);
		// Presets the time picker to the current hour and minute; the date picker keeps its own
		// default date.
		final GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		timepick.setCurrentHour(cal.get(GregorianCalendar.HOUR_OF_DAY));
		timepick.setCurrentMinute(cal.get(GregorianCalendar.MINUTE));
		if (whichalert == 0) {
			builder.setTitle(getString(R.string.webasto_options_title5));
			builder.setView(dapick);
		} else {
			builder.setTitle(getString(R.string.webasto_options_title6));
			builder.setView(timepick);
		}
		builder.setNegativeButton(ctx.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						finish();
					}
				});
		builder.setPositiveButton(ctx.getString(R.string.btn_next),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						if (whichalert == 0) {
							day = dapick.getDayOfMonth();
							// DatePicker months are 0-based, the same as GregorianCalendar.set
							// expects, so March arrives as 2 and is passed on unchanged.
							mon = dapick.getMonth();
							year = dapick.getYear();
							displayAlert(1);
						} else {
							hour = timepick.getCurrentHour();
							minutes = timepick.getCurrentMinute();
							final GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
							cal.set(year, mon, day, hour, minutes);
							// Seconds and milliseconds are zeroed so the alarm falls on the whole
							// minute, e.g. 07:30 becomes 07:30:00.000.
							cal.set(GregorianCalendar.SECOND, 0);
							cal.set(GregorianCalendar.MILLISECOND, 0);
							// Choosing the current minute counts as past once seconds have gone
							// by: at 07:30:20, a choice of 07:30 gives 07:30:00, which is earlier
							// than now.
							if (cal.getTimeInMillis() < System.currentTimeMillis()) {
								Toast.makeText(ctx, getString(R.string.webasto_alarm_err2),
										Toast.LENGTH_LONG).show();
							} else {
								// -1L marks that no timer is stored; the old alarm is cancelled
								// before it is overwritten, so only the newest stays scheduled.
								if (MyPreferences.getWebastoTimer(ctx) != -1L) {
									WebastoAlarm.cancelAlarm(ctx, MyPreferences.getWebastoTimer(ctx));
								}
								MyPreferences.setWebastoTimer(ctx, cal.getTimeInMillis());
								WebastoAlarm.startAlarm(ctx, cal.getTimeInMillis());
								AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
								// The widget id is fixed at 0 for both the redraw and the result
								// extra.
								int appWidgetId = 0;
								DienstplanerWidgetProvider5.updateAppWidget(ctx, appWidgetManager,
										appWidgetId);
								Intent resultValue = new Intent();
								resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
								setResult(RESULT_OK, resultValue);
							}
							// Closes after the result is set, since finish() hands it over.
							finish();
						}
					}
				});
		builder.create().show();
	}

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.settime);
		displayAlert(0);
	}

}
