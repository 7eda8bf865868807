package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider2;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.TermineAdapter;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Legt einen Termin an (Extras KALDAY, KALMONTH 0-basiert, KALYEAR) oder bearbeitet bzw. löscht
 * einen (ID_Event, ID_Calendar). Der Titel ist eine Terminart; gespeichert wird wie beim
 * ICS-Import: Termin, Erinnerung und Alarm. Ein geänderter Termin ersetzt den alten samt Alarm.
 */
public class EditTerminA extends Activity {
	private Spinner spnArt;
	private CheckBox chkGanztags;
	private DatePicker datum;
	private TimePicker timeVon;
	private TimePicker timeBis;
	private EditText edtBeschreibung;
	private CheckBox chkErinnerung;
	private EditText edtVorlauf;
	private ArrayList<String> arten = new ArrayList<String>();
	private ArrayList<JEigenTermin> eigene;
	// der bearbeitete Termin, null beim Anlegen
	private Events mEvent = null;
	private int mArtPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittermin);
		if (DienstplanerMain.hasMenuButton(this)) {
			ActionBar bar = getActionBar();
			if (bar != null)
				bar.hide();
		}
		if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		spnArt = (Spinner) findViewById(R.id.spnTerminart);
		chkGanztags = (CheckBox) findViewById(R.id.chkGanztags);
		datum = (DatePicker) findViewById(R.id.dateTermin);
		timeVon = (TimePicker) findViewById(R.id.timeVon);
		timeBis = (TimePicker) findViewById(R.id.timeBis);
		edtBeschreibung = (EditText) findViewById(R.id.edtBeschreibung);
		chkErinnerung = (CheckBox) findViewById(R.id.chkErinnerung);
		edtVorlauf = (EditText) findViewById(R.id.edtVorlauf);
		timeVon.setIs24HourView(true);
		timeBis.setIs24HourView(true);

		// Terminarten: die vorgegebenen (außer ausgeblendet), dann die eigenen
		if (!MyPreferences.getHideTerminarten(this)) {
			int[] vorgabe = { R.string.URLAUB, R.string.AZV, R.string.DA, R.string.LEHRGANG, R.string.ALARMDIENST,
					R.string.DZV, R.string.DISPO, R.string.GERICHT, R.string.FEIERTAG };
			for (int n = 0; n < vorgabe.length; n++) {
				arten.add(getString(vorgabe[n]));
			}
		}
		eigene = MyPreferences.getEigeneTermineList(this);
		if (eigene != null) {
			for (int n = 0; n < eigene.size(); n++) {
				arten.add(eigene.get(n).name);
			}
		}

		GregorianCalendar von = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar bis = new GregorianCalendar(TimeZone.getDefault());
		int vorlauf = MyPreferences.getAlarmvorlauf(this);
		if (getIntent().hasExtra("ID_Event")) {
			mEvent = JCalendar.readEvent(this, getIntent().getIntExtra("ID_Event", -1));
			if (mEvent == null) {
				finish();
				return;
			}
			mEvent.calendar_id = getIntent().getIntExtra("ID_Calendar", mEvent.calendar_id);
			if (arten.indexOf(mEvent.title) == -1) {
				arten.add(0, mEvent.title);
			}
			mArtPos = arten.indexOf(mEvent.title);
			von.setTimeInMillis(mEvent.dtstart);
			bis.setTimeInMillis(mEvent.dtend);
			chkGanztags.setChecked(mEvent.allDay == 1);
			edtBeschreibung.setText(mEvent.description);
			chkErinnerung.setChecked(mEvent.hasAlarm == 1);
			ArrayList<Reminders> rem = JCalendar.readReminders(this, mEvent._id);
			if (rem != null) {
				vorlauf = rem.get(0).minutes;
			}
		} else {
			von.set(getIntent().getIntExtra("KALYEAR", 0), getIntent().getIntExtra("KALMONTH", 0),
					getIntent().getIntExtra("KALDAY", 1), 8, 0);
			bis.setTimeInMillis(von.getTimeInMillis());
			bis.add(GregorianCalendar.HOUR_OF_DAY, 1);
		}
		datum.updateDate(von.get(GregorianCalendar.YEAR), von.get(GregorianCalendar.MONTH), von.get(GregorianCalendar.DAY_OF_MONTH));
		timeVon.setCurrentHour(von.get(GregorianCalendar.HOUR_OF_DAY));
		timeVon.setCurrentMinute(von.get(GregorianCalendar.MINUTE));
		timeBis.setCurrentHour(bis.get(GregorianCalendar.HOUR_OF_DAY));
		timeBis.setCurrentMinute(bis.get(GregorianCalendar.MINUTE));
		edtVorlauf.setText(String.valueOf(vorlauf));

		spnArt.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arten));
		spnArt.setSelection(mArtPos);
		// Eine eigene Terminart bringt ihre Zeiten mit ("600" = 6:00, "1415" = 14:15).
		spnArt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == mArtPos) {
					return;
				}
				mArtPos = position;
				JEigenTermin art = getEigeneArt(arten.get(position));
				if (art != null) {
					timeVon.setCurrentHour(Integer.parseInt(art.von) / 100);
					timeVon.setCurrentMinute(Integer.parseInt(art.von) % 100);
					timeBis.setCurrentHour(Integer.parseInt(art.bis) / 100);
					timeBis.setCurrentMinute(Integer.parseInt(art.bis) % 100);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private JEigenTermin getEigeneArt(String name) {
		if (eigene != null) {
			for (int n = 0; n < eigene.size(); n++) {
				if (eigene.get(n).name.equals(name)) {
					return eigene.get(n);
				}
			}
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.terminmenu, menu);
		menu.findItem(R.id.deleteTermin).setVisible(mEvent != null);
		return true;
	}

	/**
	 * Nach Speichern oder Löschen zeichnet das Kalender-Widget den Monat neu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.saveTermin:
			save();
			sendBroadcast(new Intent(this, DienstplanerWidgetProvider2.class).setAction(DienstplanerWidgetProvider2.ACTION_REFRESH));
			finish();
			return true;
		case R.id.deleteTermin:
			delete();
			sendBroadcast(new Intent(this, DienstplanerWidgetProvider2.class).setAction(DienstplanerWidgetProvider2.ACTION_REFRESH));
			finish();
			return true;
		case R.id.canceledit:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Löscht den bearbeiteten Termin mit seinen Erinnerungen und Alarmen.
	 */
	private void delete() {
		MonatsplanungA.deleteAlarm(this, mEvent);
		JCalendar.deleteEvent(this, mEvent._id, mEvent.calendar_id);
	}

	private void save() {
		Events termin = new Events();
		termin.title = arten.get(spnArt.getSelectedItemPosition());
		termin.allDay = chkGanztags.isChecked() ? 1 : 0;
		GregorianCalendar von = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar bis = new GregorianCalendar(TimeZone.getDefault());
		if (termin.allDay == 1) {
			von.set(datum.getYear(), datum.getMonth(), datum.getDayOfMonth(), 0, 0, 0);
			bis.set(datum.getYear(), datum.getMonth(), datum.getDayOfMonth() + 1, 0, 0, 0);
		} else {
			von.set(datum.getYear(), datum.getMonth(), datum.getDayOfMonth(), timeVon.getCurrentHour(), timeVon.getCurrentMinute(), 0);
			bis.set(datum.getYear(), datum.getMonth(), datum.getDayOfMonth(), timeBis.getCurrentHour(), timeBis.getCurrentMinute(), 0);
			// Ende vor Beginn: der Termin geht über Mitternacht
			if (bis.before(von)) {
				bis.add(GregorianCalendar.DAY_OF_YEAR, 1);
			}
		}
		termin.dtstart = von.getTimeInMillis();
		termin.dtend = bis.getTimeInMillis();
		termin.description = edtBeschreibung.getText().toString();
		termin.hasAlarm = chkErinnerung.isChecked() ? 1 : 0;
		if (mEvent != null) {
			termin.calendar_id = mEvent.calendar_id;
			termin.eventLocation = mEvent.eventLocation;
			delete();
		} else {
			termin.calendar_id = MyPreferences.getCalenderID(this);
			termin.eventLocation = "";
		}
		int id = JCalendar.addEvent(this, termin);
		if (termin.hasAlarm == 1) {
			Reminders reminder = new Reminders();
			reminder.event_id = id;
			reminder.minutes = Integer.parseInt("0" + edtVorlauf.getText().toString());
			JCalendar.addReminder(this, reminder);
			AlarmEvent event = new AlarmEvent();
			event.alarmTime = termin.dtstart - reminder.minutes * 60000L;
			event.dienststelle = MyPreferences.getDienststelle(this).getDienststellenName();
			event.isEvent = true;
			event.snooze = false;
			event.isdienstlich = TermineAdapter.isDienstlich(termin.title, this);
			event.info = termin.description;
			JAlarm.startAlarm(this, event);
		}
	}
}
