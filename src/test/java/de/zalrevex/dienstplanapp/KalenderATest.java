/*
 * Tests KalenderA, the calendar tab, and MonatsplanungA, the month planning it opens. Covered are
 * the month grid with each day's phase and event background, the day click, list mode, month
 * navigation, and a grid that follows the Dienstgruppe preference. The planning tests set own
 * duties in shared preferences and add events, a reminder and an alarm through JCalendar and
 * JAlarm. They then pick duties per day, save, and check the calendar and AlarmManager. The static
 * helpers text, zelle and monat are package-visible, and monat also builds the expected header in
 * the widget test.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.guielements.MonatsplanungA;
import de.zalrevex.dienstplanapp.guielements.adapter.MonatPlanListAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MyKalenderItem;
import de.zalrevex.dienstplanapp.guielements.adapter.MyMonatItem;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KalenderATest {

	private Context ctx;
	private int calId;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		calId = KalenderStubHilfe.kalender(ctx);
	}

	/** all texts below v */
	static String text(View v) {
		// Depth-first: a TextView adds its text and "|", and a ViewGroup adds the texts of its
		// children in order.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				s += text(((ViewGroup) v).getChildAt(n));
			}
		}
		return s;
	}

	/** the grid cell of day in the month shown */
	static MyKalenderItem zelle(GridView grid, int day) {
		// The grid has eight columns: positions 0 to 7 and every n % 8 == 0 are skipped as non-day
		// cells. Alpha 1 marks days of the shown month, so a 1 or 30 from a neighbouring month,
		// drawn at 0.5, is passed over; no match gives null.
		for (int n = 8; n < grid.getAdapter().getCount(); n++) {
			MyKalenderItem c = (MyKalenderItem) grid.getAdapter().getItem(n);
			if (n % 8 != 0 && c.getAlpha() == 1f && c.getTextView().getText().toString().equals(String.valueOf(day))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Indexed by the zero-based GregorianCalendar month.
	 */
	static final int[] MONATE = { R.string.cal_jan, R.string.cal_feb, R.string.cal_mar, R.string.cal_apr, R.string.cal_mai,
			R.string.cal_jun, R.string.cal_jul, R.string.cal_aug, R.string.cal_sep, R.string.cal_okt, R.string.cal_nov,
			R.string.cal_dez };

	static String monat(Context ctx, GregorianCalendar c) {
		// The month name, a space and the year, as the tab header shows them.
		return ctx.getString(MONATE[c.get(GregorianCalendar.MONTH)]) + " " + c.get(GregorianCalendar.YEAR);
	}

	@Test
	public void kalenderTabZeigtMonatMitDienstenUndTerminen() {
		GregorianCalendar heute = new GregorianCalendar();
		heute.set(GregorianCalendar.HOUR_OF_DAY, 10);
		KalenderStubHilfe.termin(ctx, calId, "Lehrgang", heute.getTimeInMillis());
		int tag = heute.get(GregorianCalendar.DAY_OF_MONTH);
		// The expected phase comes from the plan logic for the configured Dienststelle, so the
		// check holds on any date.
		String phase = new JDplanLogik(ctx, MyPreferences.getDienststelle(ctx))
				.getPhaseOfDate(tag, heute.get(GregorianCalendar.MONTH), heute.get(GregorianCalendar.YEAR)).name;

		// der Tab "Termine" von DienstplanerMain (eingebettete Activities gibt es unter Robolectric nicht)
		KalenderA kal = Robolectric.buildActivity(KalenderA.class).setup().get();
		TextView kopf = kal.findViewById(R.id.kalmonth);
		assertEquals(monat(ctx, heute), kopf.getText().toString());

		// Raster: der Tag mit der Phase der Dienststelle, der dienstliche Termin färbt ihn
		MyKalenderItem zelle = zelle((GridView) kal.findViewById(R.id.kalgrid), tag);
		assertEquals(phase, ((TextView) zelle.getChildAt(1)).getText().toString());
		assertEquals(R.drawable.month_dienst, shadowOf(zelle.getBackground()).getCreatedFromResId());
		// der Tag öffnet den Tagesdialog
		zelle.performClick();
		// The day dialog receives the day as the String extra "DAY".
		assertEquals(String.valueOf(tag), shadowOf(kal).getNextStartedActivity().getStringExtra("DAY"));

		// Liste: eine Zeile je Tag mit den Terminen des Tages
		kal.findViewById(R.id.radioKalListe).performClick();
		ListView liste = kal.findViewById(R.id.kalliste);
		// List rows start at day 1, so today's row is at tag - 1.
		assertTrue(text((View) liste.getAdapter().getItem(tag - 1)).contains("Lehrgang"));

		// Monat vor und zurück
		kal.findViewById(R.id.kalnext).performClick();
		heute.set(GregorianCalendar.DAY_OF_MONTH, 1);
		heute.add(GregorianCalendar.MONTH, 1);
		assertEquals(monat(ctx, heute), kopf.getText().toString());
		// Two clicks back from next month land on the previous month, hence -2.
		kal.findViewById(R.id.kalbefore).performClick();
		kal.findViewById(R.id.kalbefore).performClick();
		heute.add(GregorianCalendar.MONTH, -2);
		assertEquals(monat(ctx, heute), kopf.getText().toString());
	}

	@Test
	public void tagAllerKalenderAusVorgegebenerListe() {
		ContentValues v = new ContentValues();
		v.put("name", "Privat");
		// The second calendar has no events. Only the Lehrgang on 5 June 2026 (month 5,
		// zero-based) in the stub calendar must come back, and only once.
		ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), v);
		KalenderStubHilfe.termin(ctx, calId, "Lehrgang", new GregorianCalendar(2026, 5, 5, 10, 0).getTimeInMillis());
		ArrayList<Events> tag = JCalendar.getEventsFromDateAll(ctx, 5, 5, 2026, JCalendar.readEvents(ctx, calId, false));
		assertEquals(1, tag.size());
	}

	@Test
	public void monatsplanungSchreibtUndErsetztEigeneDienste() {
		// Three own duties, of which only F and S carry true in the fourth field; the planning
		// offers just these two, F first and S second.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("eigenediensteliste",
				"Arzt;-;900;-;1000;-;false;-;#0000FF" + MyPreferences.SEPARATOR + "F;-;600;-;1400;-;true;-;#FF0000"
						+ MyPreferences.SEPARATOR + "S;-;1400;-;2200;-;true;-;#00FF00").commit();
		GregorianCalendar tag3 = new GregorianCalendar();
		// Day 3 is set before the month is added, and every month has a 3rd, so the date stays on
		// the 3rd of next month at 06:00.
		tag3.set(GregorianCalendar.DAY_OF_MONTH, 3);
		tag3.add(GregorianCalendar.MONTH, 1);
		tag3.set(GregorianCalendar.HOUR_OF_DAY, 6);
		tag3.set(GregorianCalendar.MINUTE, 0);
		// ein eigener Dienst F am 3. des nächsten Monats mit Erinnerung und Alarm eine Stunde vorher
		Events f = new Events();
		f.calendar_id = calId;
		f.title = "F";
		f.dtstart = tag3.getTimeInMillis();
		f.dtend = f.dtstart + 8 * 3600000L;
		f.hasAlarm = 1;
		Reminders r = new Reminders();
		// addEvent returns the new event's id, which ties the 60-minute reminder to it.
		r.event_id = JCalendar.addEvent(ctx, f);
		r.minutes = 60;
		JCalendar.addReminder(ctx, r);
		AlarmEvent alarm = new AlarmEvent();
		alarm.alarmTime = f.dtstart - 3600000L;
		alarm.isEvent = true;
		JAlarm.startAlarm(ctx, alarm);

		// langes Drücken auf einen Tag des nächsten Monats öffnet die Monatsplanung
		KalenderA kal = Robolectric.buildActivity(KalenderA.class).setup().get();
		kal.findViewById(R.id.kalnext).performClick();
		zelle((GridView) kal.findViewById(R.id.kalgrid), 3).performLongClick();
		MonatsplanungA plan = Robolectric.buildActivity(MonatsplanungA.class, shadowOf(kal).getNextStartedActivity()).setup().get();
		MyMonatItem[] tage = ((MonatPlanListAdapter) ((ListView) plan.findViewById(R.id.listMonat)).getAdapter()).getItems();
		// angeboten werden die dienstlichen eigenen Dienste F und S; am 3. S statt F, am 5. F
		tage[2].itms.get(1).performClick();
		tage[4].itms.get(0).performClick();
		shadowOf(plan).clickMenuItem(R.id.saveTermin);

		ArrayList<Events> am3 = JCalendar.getEventsFromDate(ctx, calId, 3, tag3.get(GregorianCalendar.MONTH), tag3.get(GregorianCalendar.YEAR));
		ArrayList<Events> am5 = JCalendar.getEventsFromDate(ctx, calId, 5, tag3.get(GregorianCalendar.MONTH), tag3.get(GregorianCalendar.YEAR));
		// S has replaced F on the 3rd: there is one event, and it starts at 14:00, matching its
		// 1400 begin.
		assertEquals(1, am3.size());
		assertEquals("S", am3.get(0).title);
		assertEquals(14, new Date(am3.get(0).dtstart).getHours());
		assertEquals("F", am5.get(0).title);
		// der ersetzte Dienst ist mit seinem Alarm weg
		assertNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void monatsplanungAbMonatsmitteUndOhneMonat() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("eigenediensteliste",
				"F;-;600;-;1400;-;true;-;#FF0000" + MyPreferences.SEPARATOR + "S;-;1400;-;2200;-;true;-;#00FF00").commit();
		GregorianCalendar tag25 = new GregorianCalendar();
		tag25.set(GregorianCalendar.DAY_OF_MONTH, 25);
		tag25.set(GregorianCalendar.HOUR_OF_DAY, 14);
		KalenderStubHilfe.termin(ctx, calId, "S", tag25.getTimeInMillis());
		// TIME in der Monatsmitte: die Zeilen sind trotzdem die Tage 1 bis Monatsende, S am 25. vorgewählt
		tag25.set(GregorianCalendar.DAY_OF_MONTH, 15);
		MonatsplanungA plan = Robolectric.buildActivity(MonatsplanungA.class, new Intent().putExtra("TIME", tag25.getTimeInMillis())).setup().get();
		MyMonatItem[] tage = ((MonatPlanListAdapter) ((ListView) plan.findViewById(R.id.listMonat)).getAdapter()).getItems();
		// Row 24 is day 25; selection 1 is S, the second duty offered.
		assertEquals(1, tage[24].selectedTermin);

		// ohne Monat speichert die Monatsplanung nichts und schließt sich
		plan = Robolectric.buildActivity(MonatsplanungA.class).setup().get();
		shadowOf(plan).clickMenuItem(R.id.saveTermin);
		assertTrue(plan.isFinishing());
	}

	@Test
	public void rasterFolgtDerDienstgruppeUndFebruarAbMontag() {
		// The controller is kept so pause and resume can be replayed after the preference changes;
		// after resume the grid must show the shifted phases.
		ActivityController<KalenderA> c = Robolectric.buildActivity(KalenderA.class).setup();
		GridView grid = c.get().findViewById(R.id.kalgrid);
		// eine andere Dienstgruppe (Starttag 2) verschiebt die Phasen im Raster
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("dienstgruppen", "2").commit();
		c.pause().resume();
		GregorianCalendar m = new GregorianCalendar();
		JDplanLogik logik = new JDplanLogik(ctx, MyPreferences.getDienststelle(ctx));
		// Days 1 to 28 exist in every month, so this loop works on any date.
		for (int tag = 1; tag <= 28; tag++) {
			assertEquals(logik.getPhaseOfDate(tag, m.get(GregorianCalendar.MONTH), m.get(GregorianCalendar.YEAR)).name,
					((TextView) zelle(grid, tag).getChildAt(1)).getText().toString());
		}

		// ein Februar mit 28 Tagen ab Montag: der 1. März im Feld 41 gehört zum Folgemonat
		m.set(GregorianCalendar.DAY_OF_MONTH, 1);
		// Steps the calendar and the grid together, month by month, until a non-leap February that
		// starts on a Monday.
		while (m.get(GregorianCalendar.MONTH) != GregorianCalendar.FEBRUARY || m.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.MONDAY
				|| m.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) != 28) {
			m.add(GregorianCalendar.MONTH, 1);
			c.get().findViewById(R.id.kalnext).performClick();
		}
		// Row 0 takes positions 0 to 7 and column 0 holds no day, so Monday 1 February sits at 9.
		// The 28 days fill positions 9-15, 17-23, 25-31 and 33-39, which puts 1 March at 41.
		assertEquals("1", ((MyKalenderItem) grid.getAdapter().getItem(41)).getTextView().getText().toString());
		assertEquals(0.5f, ((MyKalenderItem) grid.getAdapter().getItem(41)).getAlpha(), 0f);
	}
}
