/*
 * A settings screen for the duty alarm that fills the lead-time and profile lists in code. While
 * the screen is visible, it reacts to changes of the alarm keys. On such a change it cancels the
 * duty alarms that are set, removes the status icon, and starts BootService to set the alarms
 * again. updateNotificationIcon is static, so other code can also show or hide the icon.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmListObj;
import de.zalrevex.dienstplanapp.logik.alarm.BootService;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;

import java.util.ArrayList;

/**
 * Einstellungen des Dienstplanweckers und der Alarme. Ändert sich der Wecker, setzt der
 * BootService die Alarme neu.
 */
public class MyPreferences_alarm extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Serves as both the shown entries and the stored values, so the stored value equals the shown
	 * text.
	 */
	public final static String[] Vorlauf = { "0", "5", "10", "15", "20", "30", "45", "60", "90", "120" };

	// Werte sind Audio-Streams (AudioManager.STREAM_RING, STREAM_MUSIC, STREAM_ALARM)
	public final static String[] Profile = { "2", "3", "4" };

	/**
	 * Paired with Profile by index, so both arrays must keep the same length and order.
	 */
	public final static String[] ProfileAnzeige = { "Klingelton", "Medien", "Wecker" };

	/**
	 * Zeigt oder entfernt das Statussymbol für den gestellten Dienstplanwecker.
	 */
	public static void updateNotificationIcon(Context ctx, boolean show) {
		NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			// The ongoing and no-clear flags keep the icon until cancel is called with the same
			// id. Tapping the icon opens this screen.
			Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), "Dienstplanwecker gestellt",
					PendingIntent.getActivity(ctx, 0, new Intent(ctx, MyPreferences_alarm.class), 0));
			nManager.notify(MyPreferences.NOT_ID_DALARM, notification);
		} else {
			nManager.cancel(MyPreferences.NOT_ID_DALARM);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_alarm);
		if (DienstplanerMain.hasMenuButton(this)) {
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.hide();
			}
		}

		// These keys must exist in R.xml.preferences_alarm, because findPreference returns null
		// for an unknown key.
		ListPreference listVorlauf = (ListPreference) findPreference("alarmvorlauf");
		listVorlauf.setEntries(Vorlauf);
		listVorlauf.setEntryValues(Vorlauf);
		ListPreference listProfil = (ListPreference) findPreference("profileAlarm");
		listProfil.setEntries(ProfileAnzeige);
		listProfil.setEntryValues(Profile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so changes are handled only
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("dienstplanwecker".equals(key) || "alarmvorlauf".equals(key) || "notalarmicon".equals(key)) {
			// gestellte Dienstalarme löschen, der BootService stellt sie nach den neuen Werten
			ArrayList<AlarmEvent> dienstalarme = new ArrayList<>();
			// Only entries whose aEvent has both isEvent and snooze set to false are collected.
			// Event alarms and snoozed alarms stay set.
			for (AlarmListObj obj : JAlarm.listAllAlarms) {
				if (!obj.aEvent.isEvent && !obj.aEvent.snooze)
					dienstalarme.add(obj.aEvent);
			}
			for (AlarmEvent ev : dienstalarme)
				JAlarm.cancelAlarm(this, ev);
			updateNotificationIcon(this, false);

			// Started after the old duty alarms are cancelled, so that only the alarms for the new
			// values remain.
			startService(new Intent(this, BootService.class));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.prefmenu, menu);
		return true;
	}

	/**
	 * The close item ends the screen, and any other item goes to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.prefclose) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
