/*
 * Exercises the settings screens through their list rows as a user taps them, with helpers that
 * JBackupTest also uses. klick finds a preference by key and clicks its row, waehle and knopf act
 * on a dialog, and each idles the main looper so the click's effects are applied before any
 * assertion. Tests then look for the effect elsewhere: the plan view, the main activity's
 * orientation and first tab, stored preference values, calendar contents or the activity that was
 * started. The purchase tests switch the billing stub on and reset it in finally, so later tests
 * see the unpaid state.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.MatrixA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.WebViewA;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.stubs.BillingBezahlt;
import de.zalrevex.stubs.CalendarStubProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesTest {

	static void idle() {
		// Runs every pending main-looper task, so dialogs and listeners queued by a click have
		// run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tippt die Einstellung key an, wie der Nutzer in der Liste */
	static void klick(PreferenceActivity a, String key) {
		// Idling first lets the list adapter fill before it is searched.
		idle();
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Only Preference items are compared by key; other adapter items are passed over.
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A key not found fails the test with the key as its message instead of clicking nothing.
		throw new AssertionError(key);
	}

	/** Wählt Eintrag n des zuletzt geöffneten Listen-Dialogs */
	static AlertDialog waehle(int n) {
		// The newest dialog of any kind is cast, so the last dialog opened must be an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, n, n);
		idle();
		return d;
	}

	/** Drückt einen Knopf des Dialogs d (null: des zuletzt geöffneten) */
	static AlertDialog knopf(AlertDialog d, int which) {
		if (d == null) {
			d = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		d.getButton(which).performClick();
		idle();
		return d;
	}

	static <T extends Activity> T starte(Class<T> c) {
		// Creates, starts and resumes the activity and returns it.
		return Robolectric.buildActivity(c).setup().get();
	}

	@Test
	public void hauptmenueEinstellungenOeffnetUnterseiten() throws Exception {
		DienstplanerMain main = starte(DienstplanerMain.class);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent i = shadowOf(main).getNextStartedActivity();
		MyPreferences prefs = Robolectric.buildActivity(MyPreferences.class, i).setup().get();
		// Each pair names a top-level entry and a preference that must exist on the sub-page it
		// opens; the sub-page class is read from the started intent, and closing through prefclose
		// must finish it.
		String[][] seiten = { { "opt_alg", "dienststellen" }, { "opt_other", "approtation" }, { "opt_reg", "kaeufe" }, { "opt_kal", "eigenediensteliste" } };
		for (String[] s : seiten) {
			klick(prefs, s[0]);
			Intent si = shadowOf(prefs).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			PreferenceActivity seite = Robolectric.buildActivity((Class<PreferenceActivity>) Class.forName(si.getComponent().getClassName()), si).setup().get();
			assertTrue(s[0], seite.findPreference(s[1]) != null);
			assertTrue(shadowOf(seite).clickMenuItem(R.id.prefclose));
			assertTrue(seite.isFinishing());
		}
	}

	@Test
	public void dienststelleWechseltDenDienstplan() {
		MatrixA matrix = starte(MatrixA.class);
		TextView dst = (TextView) matrix.findViewById(R.id.txtdienststelle);
		// The open plan view must follow a change of unit made in another screen; entry 1 of the
		// unit list is Büro.
		assertEquals("Dienststelle: Standard", dst.getText().toString());
		klick(starte(MyPreferences_plan.class), "dienststellen");
		waehle(1);
		assertEquals("Dienststelle: Büro", dst.getText().toString());
	}

	@Test
	public void dienstgruppeLegtDenHeutigenDienstFest() {
		MyPreferences_plan plan = starte(MyPreferences_plan.class);
		GregorianCalendar heute = new GregorianCalendar();
		// For each of the first three groups, the chosen list entry must end with today's shift as
		// JDplanLogik computes it for the current unit, so the list text and the plan logic agree.
		for (int n = 0; n < 3; n++) {
			klick(plan, "dienstgruppen");
			String eintrag = waehle(n).getListView().getItemAtPosition(n).toString();
			String phase = new JDplanLogik(plan, MyPreferences.getDienststelle(plan)).getPhaseOfDate(heute.get(GregorianCalendar.DAY_OF_MONTH),
					heute.get(GregorianCalendar.MONTH), heute.get(GregorianCalendar.YEAR)).name;
			assertTrue(eintrag + " / " + phase, eintrag.endsWith(": " + phase));
		}
	}

	@Test
	public void einheitenDerUebersicht() {
		klick(starte(MyPreferences_plan.class), "dplaneinheiten");
		AlertDialog d = waehle(0);
		// Choosing entry 0 and confirming leaves Büro as the only unit stored.
		knopf(d, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "Büro" }, MyPreferences.getDplanEinheiten(d.getContext()));
	}

	@Test
	public void ausrichtungGiltFuerDenHauptbildschirm() {
		klick(starte(MyPreferences_other.class), "approtation");
		// Entry 1 is landscape, which the next main activity applies at creation.
		waehle(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, starte(DienstplanerMain.class).getRequestedOrientation());
	}

	@Test
	public void ersteAnsichtBeimStart() {
		klick(starte(MyPreferences_other.class), "showfirst");
		// Entry 2 of this list makes tab 1 the current tab at start.
		waehle(2);
		assertEquals(1, starte(DienstplanerMain.class).getTabHost().getCurrentTab());
	}

	/**
	 * Opens the list of own types, confirms to add one, fills name, start and end in the input
	 * dialog and confirms; von is the start time typed as digits.
	 */
	private static void neueTerminart(MyPreferences_kal kal, String von) {
		klick(kal, "eigenediensteliste");
		knopf(null, DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.eigentermin_name)).setText("Kurs");
		((EditText) d.findViewById(R.id.eigentermin_von)).setText(von);
		((EditText) d.findViewById(R.id.eigentermin_bis)).setText("1530");
		knopf(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void eigeneTerminartAnlegen() {
		MyPreferences_kal kal = starte(MyPreferences_kal.class);
		// A start of 7 is refused, so nothing is stored and the incomplete-data toast shows; 730
		// is accepted and stored as typed.
		neueTerminart(kal, "7");
		assertNull(MyPreferences.getEigeneTermineList(kal));
		assertEquals(kal.getString(R.string.toast_error_alldata), ShadowToast.getTextOfLatestToast());
		neueTerminart(kal, "730");
		JEigenTermin t = MyPreferences.getEigeneTermineList(kal).get(0);
		assertEquals("Kurs 730 1530", t.name + " " + t.von + " " + t.bis);
	}

	@Test
	public void kalenderWaehlenUndIcsDateiImportieren() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A stub calendar provider gets two calendars, and an ICS file with one event and a
		// 15-minute alarm is written to the export folder for the import to find.
		Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
		Context app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "Privat", "Dienst" }) {
			ContentValues v = new ContentValues();
			v.put("name", name);
			app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), v);
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "Dienstplaner");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "Dienst.ics"));
		w.write("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Erste Hilfe\r\nDTSTART:20300704T075500\r\nDTEND:20300704T160000\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		w.close();

		MyPreferences_kal kal = starte(MyPreferences_kal.class);
		klick(kal, "calendars");
		// Entry 1 is the second calendar inserted.
		waehle(1);
		assertEquals("Dienst", MyPreferences.getCalenderName(kal));
		klick(kal, "icsimport");
		// Entry 0 is the only ICS file; the import does not finish within the click, so the test
		// polls for its toast as the backup test does.
		waehle(0);
		for (int n = 0; n < 100 && ShadowToast.getTextOfLatestToast() == null; n++) {
			Thread.sleep(50);
			idle();
		}
		Events e = JCalendar.readEvents(kal, MyPreferences.getCalenderID(kal), false).get(0);
		assertEquals("Erste Hilfe", e.title);
		// The -PT15M alarm trigger must become a reminder of 15 minutes.
		assertEquals(15, JCalendar.readReminders(kal, e._id).get(0).minutes);
	}

	@Test
	public void googleKalenderImportMitKonto() {
		MyPreferences_kal kal = starte(MyPreferences_kal.class);
		// With one account of that type registered, the import opens the web view and passes the
		// account name as the email extra.
		shadowOf(AccountManager.get(kal)).addAccount(new Account("max.mustermann@example.de", "com.google"));
		klick(kal, "googleimport");
		Intent i = shadowOf(kal).getNextStartedActivity();
		assertEquals(WebViewA.class.getName(), i.getComponent().getClassName());
		assertEquals("max.mustermann@example.de", i.getStringExtra("email"));
	}

	@Test
	public void unbezahlterKaufSchaltetNichtsFrei() {
		MyPreferences_reg reg = starte(MyPreferences_reg.class);
		klick(reg, "kaeufe");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The purchase list has two entries; choosing either one unpaid shows the error toast and
		// unlocks nothing, so the heater screen finishes at once.
		assertEquals(2, d.getListView().getCount());
		for (int n = 0; n < 2; n++) {
			klick(reg, "kaeufe");
			waehle(n);
			assertEquals(reg.getString(R.string.toast_error_kauf), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(MyPreferences.getWebastoBuy(reg));
		assertFalse(MyPreferences.getSecurityBuy(reg));
		assertTrue(Robolectric.buildActivity(WebastoPreferences.class).create().get().isFinishing());
	}

	@Test
	public void bezahlterKaufSchaltetFrei() {
		// From here until aus, the billing stub reports payment.
		BillingBezahlt.ein();
		try {
			MyPreferences_reg reg = starte(MyPreferences_reg.class);
			klick(reg, "kaeufe");
			waehle(0);
			// Entry 0 unlocks only the heater control.
			assertTrue(MyPreferences.getWebastoBuy(reg));
			assertFalse(MyPreferences.getSecurityBuy(reg));
			assertFalse(starte(WebastoPreferences.class).isFinishing());
		} finally {
			BillingBezahlt.aus();
		}
	}
}
