/*
 * Drives the second home-screen widget, a month calendar, through Robolectric. It checks the
 * header, a day cell with its phase and event colour, the next and previous buttons, the day
 * dialog and the screens its choices open. It also checks the static helpers that classify a day's
 * events, find an own duty, and list a day's events in start order. setUp gives each test the
 * application context and a stub calendar from KalenderStubHilfe, into which the tests insert
 * events. Own duties and the birthday option are set by writing default shared preferences before
 * the widget or helper reads them.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.guielements.EditTerminA;
import de.zalrevex.dienstplanapp.guielements.JEditUeberstunden;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA;
import de.zalrevex.dienstplanapp.guielements.adapter.EigenerDienstHelper;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import de.zalrevex.stubs.ContactsStubProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DienstplanerWidgetProvider2Test {

	/**
	 * Six rows of seven cells give 42 positions, enough for a 31-day month that starts on a
	 * Sunday: offset 6 plus 30 is position 36, which is row 5.
	 */
	private static final int[] ZEILEN = { R.id.layoutka_row1, R.id.layoutka_row2, R.id.layoutka_row3, R.id.layoutka_row4,
			R.id.layoutka_row5, R.id.layoutka_row6 };
	private Context ctx;
	private int calId;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		calId = KalenderStubHilfe.kalender(ctx);
	}

	/** the widget's cell of a day of the month shown; the rows start on Monday */
	static ViewGroup zelle(View widget, GregorianCalendar tag) {
		GregorianCalendar erster = (GregorianCalendar) tag.clone();
		erster.set(GregorianCalendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (value + 5) % 7 gives Monday 0 up to
		// Sunday 6, and adding the day minus one gives the cell position. Example: in a month
		// starting on Wednesday (4), the 10th is at 2 + 9 = 11, which is row 1, column 4.
		int n = (erster.get(GregorianCalendar.DAY_OF_WEEK) + 5) % 7 + tag.get(GregorianCalendar.DAY_OF_MONTH) - 1;
		return (ViewGroup) ((ViewGroup) widget.findViewById(ZEILEN[n / 7])).getChildAt(n % 7);
	}

	static String text(View zelle, int id) {
		return ((TextView) zelle.findViewById(id)).getText().toString();
	}

	/**
	 * Every event gets the same start time and keeps the order of the titles, which matters where
	 * the first event of the day decides.
	 */
	static ArrayList<Events> termine(long time, String... titel) {
		ArrayList<Events> list = new ArrayList<Events>();
		for (String t : titel) {
			Events e = new Events();
			e.title = t;
			e.dtstart = time;
			list.add(e);
		}
		return list;
	}

	/** header of the widget after a click on one of its buttons (0: none) */
	String kopf(ShadowAppWidgetManager widgets, int id, int knopf) {
		// 0 reads the header without a click; after a click the main looper is run so the
		// provider's update has replaced the view before it is fetched again.
		if (knopf != 0) {
			widgets.getViewFor(id).findViewById(knopf).performClick();
			ShadowLooper.idleMainLooper();
		}
		return text(widgets.getViewFor(id), R.id.calendermonth);
	}

	@Test
	public void widgetZeigtMonatMitPhasenUndTermin() {
		GregorianCalendar heute = new GregorianCalendar();
		KalenderStubHilfe.termin(ctx, calId, "Urlaub", heute.getTimeInMillis());
		// The expected phase comes from the same plan logic for the configured Dienststelle, so
		// the check holds whatever today is.
		String phase = new JDplanLogik(ctx, MyPreferences.getDienststelle(ctx)).getPhaseOfDate(heute.get(GregorianCalendar.DAY_OF_MONTH),
				heute.get(GregorianCalendar.MONTH), heute.get(GregorianCalendar.YEAR)).name;

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		int id = widgets.createWidget(DienstplanerWidgetProvider2.class, R.layout.widget2layout);
		// monat yields the month name and year separated by a space; the widget header shows them
		// on two lines.
		assertEquals(KalenderATest.monat(ctx, heute).replace(' ', '\n'), kopf(widgets, id, 0));
		ViewGroup z = zelle(widgets.getViewFor(id), heute);
		assertEquals(String.valueOf(heute.get(GregorianCalendar.DAY_OF_MONTH)), text(z, R.id.layday));
		assertEquals(phase, text(z, R.id.layph));
		// Urlaub: grün hinterlegt
		assertEquals(0x7700ff00, ((ColorDrawable) z.getBackground()).getColor());

		// nächster und voriger Monat über die Knöpfe des Widgets
		heute.set(GregorianCalendar.DAY_OF_MONTH, 1);
		heute.add(GregorianCalendar.MONTH, 1);
		assertEquals(KalenderATest.monat(ctx, heute).replace(' ', '\n'), kopf(widgets, id, R.id.calendernext));
		// One back click returns to the current month, so the following back click must show the
		// month before it; that is why the calendar moves by -2 from next month.
		kopf(widgets, id, R.id.calenderbefore);
		heute.add(GregorianCalendar.MONTH, -2);
		assertEquals(KalenderATest.monat(ctx, heute).replace(' ', '\n'), kopf(widgets, id, R.id.calenderbefore));
		kopf(widgets, id, R.id.calendernext);
	}

	/** the day dialog with one choice made */
	static WidgetDialogA wahl(Intent tag, int item) {
		// setup runs the activity's lifecycle until its choice dialog is showing. Item 0 leads to
		// appointments, 1 to overtime and 2 to birthdays, as the test below uses them.
		WidgetDialogA d = Robolectric.buildActivity(WidgetDialogA.class, tag).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return d;
	}

	@Test
	public void tagOeffnetDialogUndJedeWahlIhrenBildschirm() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("geburtstag", true).commit();
		GregorianCalendar heute = new GregorianCalendar();
		// Registers the stub contacts provider under the contacts authority, so the insert below
		// and the dialog's query both reach it.
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		ContentValues c = new ContentValues();
		c.put(ContactsContract.Data.CONTACT_ID, 1);
		c.put(ContactsContract.Data.DISPLAY_NAME, "Erika Mustermann");
		c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		c.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		// 1980 is literal text in the pattern, so the birthday always falls on today's month and
		// day.
		c.put(ContactsContract.CommonDataKinds.Event.START_DATE, new SimpleDateFormat("1980-MM-dd").format(heute.getTime()));
		ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, c);
		DienstplanerMain.setGebi(ctx, false);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		int id = widgets.createWidget(DienstplanerWidgetProvider2.class, R.layout.widget2layout);
		zelle(widgets.getViewFor(id), heute).performClick();
		Intent tag = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WidgetDialogA.class.getName(), tag.getComponent().getClassName());

		// Termine: neuer Termin an diesem Tag
		WidgetDialogA d = wahl(tag, 0);
		// Choosing appointments shows a second list; its first item starts the editor for a new
		// appointment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(EditTerminA.class.getName(), i.getComponent().getClassName());
		// The month is zero-based, so its default is -1 and fails even in January if the extra is
		// missing; day and year have no valid value 0.
		assertEquals(heute.get(GregorianCalendar.DAY_OF_MONTH), i.getIntExtra("KALDAY", 0));
		assertEquals(heute.get(GregorianCalendar.MONTH), i.getIntExtra("KALMONTH", -1));
		assertEquals(heute.get(GregorianCalendar.YEAR), i.getIntExtra("KALYEAR", 0));

		// Überstunden dieses Tages
		i = shadowOf(wahl(tag, 1)).getNextStartedActivity();
		assertEquals(JEditUeberstunden.class.getName(), i.getComponent().getClassName());
		// Only the date part is compared, whatever time of day the "time" extra carries.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(heute.getTime()),
				new SimpleDateFormat("dd.MM.yyyy").format(new Date(i.getLongExtra("time", 0))));

		// Geburtstage dieses Tages
		wahl(tag, 2);
		ListView gebi = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(text(gebi.getAdapter().getView(0, null, gebi), R.id.list_gebi_name).startsWith("Erika Mustermann"));
	}

	@Test
	public void whatEventKategorien() {
		// Own-duty entries are fields joined by ";-;": name F, 600, 1400, true and a colour; the
		// comments below treat the true field as the dienstlich mark.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("eigenediensteliste", "F;-;600;-;1400;-;true;-;#FF0000").commit();
		long t = new GregorianCalendar(2030, 4, 6, 10, 0).getTimeInMillis();
		assertEquals(0, DienstplanerWidgetProvider2.whatEvent(ctx, null, t));
		// dienstlich: die vorgegebenen dienstlichen Arten und eigene, als dienstlich markierte
		assertEquals(1, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "Lehrgang"), t));
		// The lower-case title "f" still counts as the own duty F.
		assertEquals(1, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "f"), t));
		// frei: Urlaub, DA und AZV, die beiden auch als Teil des Titels
		assertEquals(2, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "Urlaub"), t));
		assertEquals(2, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "AZV halber Tag"), t));
		assertEquals(3, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "Arzt"), t));
		// der erste Termin des Tages entscheidet
		assertEquals(3, DienstplanerWidgetProvider2.whatEvent(ctx, termine(t, "Arzt", "Lehrgang"), t));
	}

	@Test
	public void eigenerDienstNachTitel() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("eigenediensteliste", "S;-;1400;-;2200;-;true;-;#00FF00").commit();
		long t = new GregorianCalendar(2030, 4, 6, 14, 0).getTimeInMillis();
		// "s" is found although Arzt comes first, and the returned helper carries the event's
		// title and the configured colour.
		EigenerDienstHelper s = DienstplanerWidgetProvider2.findEigenDienst(ctx, termine(t, "Arzt", "s"), t);
		assertEquals("s", s.title);
		assertEquals("#00FF00", s.color);
		// Checked against a time one day later (86400000 ms), the same events yield null, so the
		// event must fall on the day of the given time.
		assertNull(DienstplanerWidgetProvider2.findEigenDienst(ctx, termine(t, "Arzt", "s"), t + 86400000L));
	}

	@Test
	public void termineEinesTagesNachBeginn() {
		long t = new GregorianCalendar(2030, 4, 6, 12, 0).getTimeInMillis();
		// The events are inserted at 12:00, 8:00 and 10:00, out of order, and the query must
		// return them by start time. Month 4 is May, zero-based as in GregorianCalendar.
		KalenderStubHilfe.termin(ctx, calId, "Mittag", t);
		KalenderStubHilfe.termin(ctx, calId, "Morgen", t - 4 * 3600000L);
		KalenderStubHilfe.termin(ctx, calId, "Vormittag", t - 2 * 3600000L);
		ArrayList<Events> tag = JCalendar.getEventsFromDate(ctx, calId, 6, 4, 2030);
		assertEquals("Morgen", tag.get(0).title);
		assertEquals("Vormittag", tag.get(1).title);
		assertEquals("Mittag", tag.get(2).title);
	}
}
