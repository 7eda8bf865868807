/*
 * Drives each export of the main menu on a Robolectric-hosted activity the way a user would. A
 * menu item opens an AlertDialog, and the test sets its date pickers, text fields and check boxes.
 * It then presses the positive button and idles the main looper. Afterwards it reads the produced
 * file from the Dienstplaner folder on the emulated external storage and checks its markup. Where
 * a mail box is ticked, the next started activity must be a chooser, and the send intent it wraps
 * is checked for type and file URI. Test data goes in first through JUeberstunden, JCalendar or
 * copied stub files, so setUp must have mounted the storage and started the activity before any
 * helper runs.
 */
package de.zalrevex.dienstplanapp.logik.storage.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.KalenderStubHilfe;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.MyOwnDatePicker;
import de.zalrevex.dienstplanapp.guielements.XMLDialogA;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Die Exporte des Hauptmenüs: jeder schreibt seine Datei nach <app_name>/ auf den externen Speicher. */
@RunWith(RobolectricTestRunner.class)
public class JExportTest {

	private Context ctx;
	/**
	 * A new activity is built for each test, and menue, exportieren and geteilt all act on it.
	 */
	private DienstplanerMain main;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The storage is mounted before the activity starts, because the exports write under
		// Environment.getExternalStorageDirectory and datei reads from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(DienstplanerMain.class).setup().get();
	}

	/**
	 * Clicks the menu item with the given id on the main activity and returns the newest
	 * AlertDialog, so the item must open its dialog during the click for the right one to be
	 * returned.
	 */
	private AlertDialog menue(int id) {
		shadowOf(main).clickMenuItem(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Pressing OK only queues part of the work, so the main looper is idled until the file is
	 * written and any share intent has been started, before the test reads them.
	 */
	private void exportieren(AlertDialog dlg) {
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Walks the view tree depth first, parent before children, and adds every view of class c to
	 * res; the resulting layout order is what the index in view counts by.
	 */
	private static <T extends View> List<T> views(View v, Class<T> c, List<T> res) {
		if (c.isInstance(v))
			res.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++)
				views(((ViewGroup) v).getChildAt(n), c, res);
		return res;
	}

	/**
	 * Returns the n-th view of class c in the dialog's window, in the order views collects them,
	 * so an n past the count throws from get; for example, EditText 2 is the third text field,
	 * which the overtime test uses as the year.
	 */
	private static <T extends View> T view(AlertDialog dlg, Class<T> c, int n) {
		return views(dlg.getWindow().getDecorView(), c, new ArrayList<T>()).get(n);
	}

	private static File datei(String name) {
		// Every export checked here lands in the Dienstplaner folder; datei("") is that folder
		// itself.
		return new File(new File(Environment.getExternalStorageDirectory(), "Dienstplaner"), name);
	}

	/**
	 * Reads the whole file in the given charset: the HTML and FDF exports are read as ISO-8859-15
	 * and the ICS ones as UTF-8, and umlauts such as the ä in März only match when this agrees
	 * with the writer.
	 */
	private static String lesen(String name, String charset) throws Exception {
		return new String(Files.readAllBytes(datei(name).toPath()), Charset.forName(charset));
	}

	/**
	 * Expects the next activity started by main to be a chooser and returns the intent it offers;
	 * each call uses up one started activity.
	 */
	private Intent geteilt() {
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void ueberstundenDesMonats() throws Exception {
		JUeberstunden db = new JUeberstunden(ctx);
		// Two overtime entries in March 2026, month 2 because GregorianCalendar counts from 0:
		// plus 2 h 30 min flagged true on the 3rd, minus 1 h 15 min flagged false on the 4th,
		// which the page must show as 2.5 and -1.25 hours.
		db.update(true, 2, 30, new GregorianCalendar(2026, 2, 3, 8, 0).getTimeInMillis(), "");
		db.update(false, -1, -15, new GregorianCalendar(2026, 2, 4, 8, 0).getTimeInMillis(), "");
		AlertDialog dlg = menue(R.id.menu_export_ueb);
		// Month 2 is March, again counted from 0.
		view(dlg, MyOwnDatePicker.class, 0).setMonth(2);
		// das Jahresfeld nimmt nur Ziffern: der Punkt fällt weg, das Jahr ist 2026
		EditText jahr = view(dlg, EditText.class, 2);
		jahr.setText("");
		// Keys are sent one by one through dispatchKeyEvent instead of setText, so the field's
		// input handling sees each key, the period included.
		for (int key : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6 })
			jahr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		exportieren(dlg);

		String html = lesen("DplanUebfile.html", "ISO-8859-15");
		assertTrue(html.contains("berstunden März 2026"));
		String box = "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"";
		assertTrue(html.contains("03.03.2026</td><td align=\"center\">"));
		// Each row holds the date, a word cell, the hours as a decimal and a disabled checkbox;
		// the row of the 3rd must end in checked and the row of the 4th in a bare closing tag, so
		// the boolean given to update decides the box.
		assertTrue(html.matches("(?s).*03\\.03\\.2026</td><td align=\"center\">\\w+</td><td align=\"center\">2\\.5</td>" + Pattern.quote(box) + " checked.*"));
		assertTrue(html.matches("(?s).*04\\.03\\.2026</td><td align=\"center\">\\w+</td><td align=\"center\">-1\\.25</td>" + Pattern.quote(box) + "/>.*"));
		// Splitting on every March 2026 date cell yields one piece more than there are cells, so
		// 31 means a row for each day of March, not only for the two days with entries.
		assertEquals(31, html.split("<td align=\"center\">\\d\\d\\.03\\.2026</td>").length - 1);
	}

	@Test
	public void jahresplanAlsHtmlPerMail() throws Exception {
		AlertDialog dlg = menue(R.id.menu_export_jahr);
		view(dlg, MyOwnDatePicker.class, 0).setYear(2026);
		// With this box ticked, the export must also start the chooser that geteilt checks below.
		view(dlg, CheckBox.class, 0).setChecked(true);
		exportieren(dlg);

		String html = lesen("Dplanfile.html", "ISO-8859-15");
		assertTrue(html.contains("Januar 2026") && html.contains("Dezember 2026"));
		assertFalse(html.contains("@"));
		Intent send = geteilt();
		assertEquals("text/html", send.getType());
		// The attachment is a file URI built from the absolute path of the export.
		assertEquals(Uri.parse("file://" + datei("Dplanfile.html").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void jahresplanAlsIcsEinerEinheitNachtdienstUeberMitternacht() throws Exception {
		AlertDialog dlg = menue(R.id.menu_export_ics);
		view(dlg, MyOwnDatePicker.class, 0).setYear(2026);
		exportieren(dlg);

		String ics = lesen("Dienstplan_Standard_2026.ics", "UTF-8");
		// Only the default unit is exported and the file is named after it and the year; 365
		// VEVENT blocks mean one event for each day of 2026, which is not a leap year.
		assertEquals(365, ics.split("BEGIN:VEVENT").length - 1);
		// N 2200-0600: endet am nächsten Morgen
		Matcher m = Pattern.compile("DTSTART:(\\d{8})T(\\d{6})\r\nDTEND:(\\d{8})T(\\d{6})\r\n(?:(?!END:VEVENT).*\r\n)*?SUMMARY:N\r\n").matcher(ics);
		assertTrue(m.find());
		assertEquals("220000", m.group(2));
		assertEquals("060000", m.group(4));
		// Rebuilds the start date from the yyyyMMdd group, adds one day and formats it the same
		// way; for example, a start on 20261231 needs an end on 20270101, because
		// GregorianCalendar rolls month and year.
		GregorianCalendar tag = new GregorianCalendar(Integer.parseInt(m.group(1).substring(0, 4)),
				Integer.parseInt(m.group(1).substring(4, 6)) - 1, Integer.parseInt(m.group(1).substring(6)));
		tag.add(GregorianCalendar.DATE, 1);
		assertEquals(String.format("%tY%<tm%<td", tag), m.group(3));
	}

	@Test
	public void jahresplanAlsIcsAllerEinheitenGezipptPerMail() throws Exception {
		AlertDialog dlg = menue(R.id.menu_export_ics);
		view(dlg, MyOwnDatePicker.class, 0).setYear(2026);
		view(dlg, CheckBox.class, 0).setChecked(true); // alle Einheiten
		view(dlg, CheckBox.class, 1).setChecked(true); // zippen
		view(dlg, CheckBox.class, 2).setChecked(true); // per Mail
		exportieren(dlg);

		List<String> namen = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(datei("Dienstplan_2026.zip"))) {
			// Entry names are kept in the order the zip lists them, and every entry must itself be
			// a calendar file.
			for (ZipEntry e : Collections.list(zip.entries())) {
				namen.add(e.getName());
				assertTrue(new String(zip.getInputStream(e).readAllBytes(), "UTF-8").startsWith("BEGIN:VCALENDAR"));
			}
		}
		// One ICS per unit, Standard before Büro, named like the single export; List equality
		// makes the order part of the check.
		assertEquals(List.of("Dienstplan_Standard_2026.ics", "Dienstplan_Büro_2026.ics"), namen);
		Intent send = geteilt();
		// A zip goes out through ACTION_SEND inside the chooser.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + datei("Dienstplan_2026.zip").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void formularAusfuellenUndAlsFdfExportieren() throws Exception {
		// vom Planserver geliefert: das Formular nach files/, das PDF nach <app_name>/
		Files.copy(new File("stubs/data/plaene/alle/pol66_akt.gui").toPath(), new File(ctx.getFilesDir(), "pol66_akt.gui").toPath());
		// The export folder may not exist yet in a fresh test, so it is created before the PDF is
		// copied into it.
		datei("").mkdirs();
		Files.copy(new File("stubs/data/plaene/alle/pol66_akt.pdf").toPath(), datei(JExport.POL66_AKT).toPath());

		// Choosing the first form makes main start the form screen for a result; that same intent
		// builds the XMLDialogA activity, and it is used again to hand the result back.
		shadowOf(menue(R.id.menu_formular)).clickOnItem(0);
		Intent formular = shadowOf(main).getNextStartedActivityForResult().intent;
		XMLDialogA form = Robolectric.buildActivity(XMLDialogA.class, formular).setup().get();
		String[][] werte = { { "Familienname", "Mustermann" }, { "Vorname", "Max" }, { "Beschäftigungsdienststelle", "Wache Nord" } };
		ListView liste = form.getListView();
		// Each field is edited like a user would: its list row, found by comparing adapter items
		// with the preference by identity, is clicked to open the edit dialog, then the text is
		// typed and OK is pressed so the preference stores it.
		for (String[] w : werte) {
			EditTextPreference p = (EditTextPreference) form.findPreference(w[0]);
			for (int pos = 0; pos < liste.getAdapter().getCount(); pos++)
				if (liste.getAdapter().getItem(pos) == p)
					liste.performItemClick(null, pos, pos);
			p.getEditText().setText(w[1]);
			((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Saving finishes the form with a result, which is passed to main by hand with the form's
		// result code and intent; main then opens the export dialog taken next.
		shadowOf(form).clickMenuItem(R.id.saveXml);
		shadowOf(main).receiveResult(formular, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The ticked box asks for mailing, which the chooser check below confirms.
		view(dlg, CheckBox.class, 0).setChecked(true);
		exportieren(dlg);

		String fdf = lesen("DplanWegstreckendaten.fdf", "ISO-8859-15");
		assertTrue(fdf.startsWith("%FDF-1.2"));
		// Every filled field must appear in the FDF as a /T name and /V value pair.
		for (String[] w : werte)
			assertTrue(fdf.contains("<</T(" + w[0] + ")/V(" + w[1] + ")>>"));
		assertTrue(fdf.contains("/F (pol66_akt.pdf)"));
		// Both files travel as a list extra, the FDF first and then the PDF it refers to through
		// /F.
		ArrayList<Uri> anhang = geteilt().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(List.of(Uri.parse("file://" + datei("DplanWegstreckendaten.fdf").getAbsolutePath()),
				Uri.parse("file://" + datei(JExport.POL66_AKT).getAbsolutePath())), anhang);
	}

	/**
	 * Gives today moved by plusTage days at the given full hour; set leaves the milliseconds of
	 * now in place, and only the formatted dates are compared.
	 */
	private static long tag(int plusTage, int stunde) {
		GregorianCalendar c = new GregorianCalendar();
		c.add(GregorianCalendar.DATE, plusTage);
		c.set(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH), c.get(GregorianCalendar.DATE), stunde, 0, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Adds an all-day event in calendar kal, running from midnight of that day to midnight of the
	 * next.
	 */
	private void ganztags(int kal, String titel, int plusTage, String text) {
		Events e = new Events();
		e.calendar_id = kal;
		e.title = titel;
		e.description = text;
		e.allDay = 1;
		e.dtstart = tag(plusTage, 0);
		e.dtend = tag(plusTage + 1, 0);
		JCalendar.addEvent(ctx, e);
	}

	@Test
	public void urlaubsplanung() throws Exception {
		int kal = KalenderStubHilfe.kalender(ctx);
		// Vacation on days 10, 11 and 12 from today must merge into one row of 3 days, and the
		// lone day 20 into a row of 1 day.
		for (int t : new int[] { 10, 11, 12, 20 })
			ganztags(kal, "Urlaub", t, "");
		// An all-day DA with text Gleitzeit and a timed DA from 8 to 10 on day 16 both go into the
		// table of other absences together with their description.
		ganztags(kal, "DA", 15, "Gleitzeit");
		Events da = new Events();
		da.calendar_id = kal;
		da.title = "DA";
		da.description = "Arzt";
		da.dtstart = tag(16, 8);
		da.dtend = tag(16, 10);
		JCalendar.addEvent(ctx, da);
		AlertDialog dlg = menue(R.id.menu_export_urlaub);
		view(dlg, EditText.class, 0).setText("Mustermann");
		view(dlg, EditText.class, 1).setText("POK");
		MyOwnDatePicker gebi = view(dlg, MyOwnDatePicker.class, 0);
		// A birth year 35 years back must tick the age box for 30 to 39.
		gebi.setYear(new GregorianCalendar().get(GregorianCalendar.YEAR) - 35);
		exportieren(dlg);

		String html = lesen("DplanUrlaub.html", "ISO-8859-15");
		assertTrue(html.contains("<td>Standard</td>") && html.contains("<td>Mustermann</td>") && html.contains("<td>POK</td>"));
		assertTrue(html.contains("<input type=\"checkbox\" disabled=\"disabled\" checked/> 30 bis 39"));
		String d = "<td align=\"center\">%1$td.%1$tm.%1$tY</td><td align=\"center\">%2$td.%2$tm.%2$tY</td>";
		// Each vacation row holds its first and last day, then a one-digit column that is not
		// pinned, then the day count.
		assertTrue(html.matches("(?s).*<tr>" + String.format(d, tag(10, 0), tag(12, 0)) + "<td align=\"center\">\\d</td><td align=\"center\">3</td></tr>"
				+ "<tr>" + String.format(d, tag(20, 0), tag(20, 0)) + "<td align=\"center\">\\d</td><td align=\"center\">1</td></tr>.*"));
		// The whole-day entry may be labelled DA or Ausreise; only its date and text are fixed.
		assertTrue(html.matches("(?s).*<tr><td>(DA|Ausreise):<br/>" + String.format("%1$td.%1$tm.%1$tY", tag(15, 0)) + "</td><td>Gleitzeit</td></tr>.*"));
		assertTrue(html.contains(String.format("%1$td.%1$tm.%1$tY - 08:00 Uhr - %1$td.%1$tm.%1$tY - 10:00 Uhr</td><td>Arzt</td>", tag(16, 0))));
	}

	@Test
	public void kalenderAlsIcsPerMail() throws Exception {
		int kal = KalenderStubHilfe.kalender(ctx);
		Events e = new Events();
		e.calendar_id = kal;
		e.title = "Nachtwache";
		e.description = "Wache Nord";
		// Night from 22:00 on 5 June 2026 to 06:00 the next day (month 5 is June) with a 90-minute
		// reminder.
		e.dtstart = new GregorianCalendar(2026, 5, 5, 22, 0).getTimeInMillis();
		e.dtend = new GregorianCalendar(2026, 5, 6, 6, 0).getTimeInMillis();
		e.hasAlarm = 1;
		Reminders r = new Reminders();
		r.event_id = JCalendar.addEvent(ctx, e);
		r.minutes = 90;
		JCalendar.addReminder(ctx, r);
		AlertDialog dlg = menue(R.id.menu_export_kalender);
		view(dlg, CheckBox.class, 0).setChecked(true);
		exportieren(dlg);

		String ics = lesen("Dienst.ics", "UTF-8");
		assertTrue(ics.contains("BEGIN:VEVENT\r\nDTSTART:20260605T220000\r\nDTEND:20260606T060000\r\n"));
		assertTrue(ics.contains("DESCRIPTION:Wache Nord\r\n") && ics.contains("SUMMARY:Nachtwache\r\n"));
		// The 90 minutes become TRIGGER -P0DT1H30M0S, that is 1 h 30 min before the start.
		assertTrue(ics.contains("BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:This is an event reminder\r\nTRIGGER:-P0DT1H30M0S\r\nEND:VALARM"));
		Intent send = geteilt();
		assertEquals("text/calendar", send.getType());
		assertEquals(Uri.parse("file://" + datei("Dienst.ics").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
