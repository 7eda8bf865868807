package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.KalenderStubHilfe;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditTerminATest {

	private Context ctx;
	private int calId;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		calId = KalenderStubHilfe.kalender(ctx);
	}

	private ShadowAlarmManager alarme() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void terminAnlegenBearbeitenLoeschen() {
		GregorianCalendar tag = new GregorianCalendar();
		tag.add(GregorianCalendar.DAY_OF_MONTH, 2);
		// The KALENDERVIEW origin with day, month and year extras opens the form for a new
		// appointment on that date, two days ahead.
		Intent neu = new Intent(ctx, EditTerminA.class).putExtra("FROM", "KALENDERVIEW")
				.putExtra("KALDAY", tag.get(GregorianCalendar.DAY_OF_MONTH))
				.putExtra("KALMONTH", tag.get(GregorianCalendar.MONTH))
				.putExtra("KALYEAR", tag.get(GregorianCalendar.YEAR));
		EditTerminA a = Robolectric.buildActivity(EditTerminA.class, neu).setup().get();
		((Spinner) a.findViewById(R.id.spnTerminart)).setSelection(3); // Lehrgang
		((TimePicker) a.findViewById(R.id.timeVon)).setHour(10);
		((TimePicker) a.findViewById(R.id.timeVon)).setMinute(15);
		((TimePicker) a.findViewById(R.id.timeBis)).setHour(12);
		((CheckBox) a.findViewById(R.id.chkErinnerung)).setChecked(true);
		((EditText) a.findViewById(R.id.edtVorlauf)).setText("30");
		shadowOf(a).clickMenuItem(R.id.saveTermin);

		// Termin, Erinnerung und Alarm 30 Minuten vorher
		ArrayList<Events> list = JCalendar.readEvents(ctx, calId, false);
		assertEquals(1, list.size());
		Events e = list.get(0);
		tag.set(GregorianCalendar.HOUR_OF_DAY, 10);
		tag.set(GregorianCalendar.MINUTE, 15);
		tag.set(GregorianCalendar.SECOND, 0);
		tag.set(GregorianCalendar.MILLISECOND, 0);
		assertEquals("Lehrgang", e.title);
		assertEquals(tag.getTimeInMillis(), e.dtstart);
		// The end at 12:00 lies 1 h 45 min after the 10:15 start, which is 6300000 ms.
		assertEquals(tag.getTimeInMillis() + 6300000L, e.dtend);
		assertEquals(30, JCalendar.readReminders(ctx, e._id).get(0).minutes);
		// The alarm is set 30 min (1800000 ms) before the start, matching a lead time of 30.
		// getNextScheduledAlarm also removes the alarm it returns from the shadow's list.
		assertEquals(tag.getTimeInMillis() - 1800000L, alarme().getNextScheduledAlarm().triggerAtTime);

		// in der Terminliste von KalenderA öffnet er die Bearbeitung
		KalenderA kal = Robolectric.buildActivity(KalenderA.class).setup().get();
		// The Termine radio button switches the list to appointments, where item 0 is the one just
		// created.
		kal.findViewById(R.id.radioKalTermine).performClick();
		ListView liste = kal.findViewById(R.id.kalliste);
		shadowOf(liste).performItemClick(0);
		Intent bearbeiten = shadowOf(kal).getNextStartedActivity();
		// The list click passes the event's id in the ID_Event extra, which is what the edit form
		// below is opened with.
		assertEquals(e._id, bearbeiten.getIntExtra("ID_Event", -1));

		// Bearbeiten: Urlaub ohne Erinnerung ersetzt den Termin samt Alarm
		a = Robolectric.buildActivity(EditTerminA.class, bearbeiten).setup().get();
		((Spinner) a.findViewById(R.id.spnTerminart)).setSelection(0);
		((CheckBox) a.findViewById(R.id.chkErinnerung)).setChecked(false);
		shadowOf(a).clickMenuItem(R.id.saveTermin);
		list = JCalendar.readEvents(ctx, calId, false);
		assertEquals(1, list.size());
		assertEquals("Urlaub", list.get(0).title);
		assertEquals(tag.getTimeInMillis(), list.get(0).dtstart);
		assertNull(alarme().getNextScheduledAlarm());

		// Löschen
		a = Robolectric.buildActivity(EditTerminA.class, new Intent(ctx, EditTerminA.class)
				.putExtra("ID_Event", list.get(0)._id).putExtra("ID_Calendar", calId)).setup().get();
		shadowOf(a).clickMenuItem(R.id.deleteTermin);
		// Once the calendar has no events, readEvents returns null rather than an empty list.
		assertNull(JCalendar.readEvents(ctx, calId, false));
	}
}
