/*
 * Drives JCreateDplanA, the duty plan editor, through its dialogs and preference screens. Plans
 * are built dialog by dialog, then saved, reopened, edited, deleted, exported and uploaded, and
 * the results are checked in the files directory, MatrixA and JDplanLogik. Each dialog step reads
 * the latest AlertDialog, fills its view, confirms it and idles the main looper so the next dialog
 * exists before the next step. The editor under test is held in the field a, which starte and
 * rhythmus replace. Results go back to DienstplanerMain by hand through receiveResult.
 */
package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.MatrixA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_plan;
import de.zalrevex.stubs.StubServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JCreateDplanATest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JCreateDplanA a;

	private static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void klick(int button) {
		dlg().getButton(button).performClick();
		// Idling lets the button's handler run and show the next dialog, which dlg() returns
		// afterwards.
		ShadowLooper.idleMainLooper();
	}

	private static void weiter() {
		klick(DialogInterface.BUTTON_POSITIVE);
	}

	private static void text(String s) {
		((EditText) shadowOf(dlg()).getView()).setText(s);
		weiter();
	}

	private static void zeit(int h, int m) {
		TimePicker t = (TimePicker) shadowOf(dlg()).getView();
		t.setHour(h);
		t.setMinute(m);
		weiter();
	}

	private static void wahl(int i) {
		((Spinner) shadowOf(dlg()).getView()).setSelection(i);
		weiter();
	}

	private void pref(String key) {
		Preference p = a.findPreference(key);
		// Calls the click listener directly instead of clicking a list row, so only the listener's
		// own work runs.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		ShadowLooper.idleMainLooper();
	}

	private ShadowActivity.IntentForResult starte(DienstplanerMain main, int menu) {
		shadowOf(main).clickMenuItem(menu);
		// The menu item starts the editor for a result, and the returned request lets a test feed
		// the editor's result back to main.
		ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
		a = Robolectric.buildActivity(JCreateDplanA.class, i.intent).setup().get();
		return i;
	}

	private DienstplanerMain main() {
		return Robolectric.buildActivity(DienstplanerMain.class).setup().get();
	}

	private static String datei(String name) throws Exception {
		return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), "UTF-8");
	}

	private static String dienststelle() {
		// A fresh MatrixA reads the selected Dienststelle during setup, so its label reflects the
		// preferences at the moment of the call.
		return ((TextView) Robolectric.buildActivity(MatrixA.class).setup().get().findViewById(R.id.txtdienststelle)).getText().toString();
	}

	private static void plan(String datei, String key) throws Exception {
		// Writes a one-week plan with the single phase F on every day and Dienststelle Wache Süd
		// starting at position 0. The key text is spliced into the root tag, for example '
		// key="FREMD"'.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), datei).toPath(), ("<dplan" + key + " start=\"2026\"><phasen><itm name=\"F\" beginn=\"0600\" ende=\"1400\"/></phasen>"
				+ "<dienststelle><itm name=\"Wache Süd\" addr=\"x\" start=\"0\"/></dienststelle><plan><woche mo=\"F\" di=\"F\" mi=\"F\" do=\"F\" fr=\"F\" sa=\"F\" so=\"F\"/></plan></dplan>").getBytes("UTF-8"));
		// Selecting the Dienststelle in the preferences makes both the editor and MatrixA open
		// this plan.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("dienststellen", "Wache Süd").commit();
	}

	@Test
	public void erstellenSpeichernUndWiederOeffnen() throws Exception {
		DienstplanerMain main = main();
		ShadowActivity.IntentForResult start = starte(main, R.id.menu_newdplan);
		pref("createdienst");
		klick(DialogInterface.BUTTON_NEUTRAL); // Freiphase
		pref("createdienst");
		text("T");
		zeit(6, 0);
		zeit(14, 0);
		for (int w = 0; w < 2; w++) {
			pref("createwoche");
			for (int n = 0; n < 7; n++) {
				// Makes fourteen selections, seven days in each of the two weeks; only Monday of
				// the first week takes entry 1, and every other day takes entry 0.
				wahl(w == 0 && n == 0 ? 1 : 0);
			}
		}
		pref("dienststellenname");
		// The first dialog is confirmed unchanged before the name and address dialogs appear.
		weiter();
		text("Wache Nord");
		text("Weg 1");
		// Starttag: heute ist der heutige Wochentag der zweiten Woche
		pref("definestarttag");
		GregorianCalendar h = new GregorianCalendar();
		// This is the same Monday-based count as in MatrixATest; on a Friday (6) it gives 7 + (11
		// % 7) = 11.
		int sstart = 7 + (h.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		((GridView) shadowOf(dlg()).getView()).performItemClick(null, 7 + sstart, 0);
		weiter();
		shadowOf(a).clickMenuItem(R.id.cdplanerstellen);
		assertEquals(a.getString(R.string.toast_ok_createplan1), ShadowToast.getTextOfLatestToast());
		// The name Wache Nord becomes the file eigen_wachenord.xml, and the saved Dienststelle
		// entry carries the address and a start attribute.
		assertTrue(datei("eigen_wachenord.xml").contains("<itm name=\"Wache Nord\" addr=\"Weg 1\"  start=\""));
		// Handing the editor's result to main is what makes MatrixA show the new Dienststelle.
		shadowOf(main).receiveResult(start.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("Dienststelle: Wache Nord", dienststelle());
		JDplanLogik logik = new JDplanLogik(main);
		logik.setDienststelle("Wache Nord");
		assertEquals(sstart, logik.getPhaseOfDate(h.get(Calendar.DAY_OF_MONTH), h.get(Calendar.MONTH), h.get(Calendar.YEAR)).posInDplan);

		// wieder öffnen, Dienst T ändern, ohne Schlüssel speichern
		starte(main, R.id.menu_editdplan);
		ListPreference dienste = (ListPreference) a.findPreference("listdienste");
		// Entries read name-begin-end, so T from 06:00 to 14:00 is T-0600-1400.
		dienste.getOnPreferenceChangeListener().onPreferenceChange(dienste, "T-0600-1400");
		ShadowLooper.idleMainLooper();
		klick(DialogInterface.BUTTON_NEGATIVE); // bearbeiten
		zeit(7, 0);
		zeit(15, 0);
		shadowOf(a).clickMenuItem(R.id.cdplanerstellen);
		klick(DialogInterface.BUTTON_NEGATIVE); // für alle
		assertTrue(datei("eigen_wachenord.xml").contains("<itm name=\"T\" beginn=\"0700\" ende=\"1500\"/>"));
	}

	/** Rhythmus "ab ba" über die Planeinstellungen, Dienst a 6-14 Uhr, Dienst b 14-22 Uhr. */
	private void rhythmus(String nameA, String nameB) {
		MyPreferences_plan p = Robolectric.buildActivity(MyPreferences_plan.class).setup().get();
		Preference r = p.findPreference("rhythmus");
		// Setting the rhythm starts the editor for a result, and the next line takes its intent.
		// Each of the tokens ab and ba becomes one week.
		r.getOnPreferenceChangeListener().onPreferenceChange(r, "ab ba");
		a = Robolectric.buildActivity(JCreateDplanA.class, shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
		// The four time dialogs come first, giving the start and end of a and then of b, followed
		// by the two name dialogs.
		zeit(6, 0);
		zeit(14, 0);
		zeit(14, 0);
		zeit(22, 0);
		text(nameA);
		text(nameB);
	}

	@Test
	public void rhythmusBautDieWochen() {
		rhythmus("F", "S");
		// A Frei phase is added to the two named ones. The ab week alternates F and S over seven
		// days starting with F, and the ba week starts with S.
		assertArrayEquals(new String[] { "F-0600-1400", "S-1400-2200", "Frei-0000-0000" }, ((ListPreference) a.findPreference("listdienste")).getEntries());
		assertArrayEquals(new String[] { "F-S-F-S-F-S-F", "S-F-S-F-S-F-S" }, ((ListPreference) a.findPreference("listwoche")).getEntries());
	}

	@Test
	public void rhythmusDienstnameMitBindestrich() {
		rhythmus("F-1", "S");
		// The hyphen in F-1 shows up as an underscore, so '-' only separates the entry's name,
		// begin and end.
		assertEquals("F_1-0600-1400", ((ListPreference) a.findPreference("listdienste")).getEntries()[0]);
	}

	@Test
	public void loeschenFaelltAufStandardZurueck() throws Exception {
		plan("eigen_wachesued.xml", "");
		DienstplanerMain main = main();
		ShadowActivity.IntentForResult start = starte(main, R.id.menu_editdplan);
		shadowOf(a).clickMenuItem(R.id.cdplandelete);
		// Deleting removes the eigen_ file of the selected plan.
		assertFalse(new File(a.getFilesDir(), "eigen_wachesued.xml").exists());
		shadowOf(main).receiveResult(start.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("Dienststelle: Standard", dienststelle());
	}

	@Test
	public void ohneDienstOderWocheWirdNichtsGespeichert() {
		starte(main(), R.id.menu_newdplan);
		shadowOf(a).clickMenuItem(R.id.cdplanerstellen);
		assertEquals(a.getString(R.string.toast_error_alldata), ShadowToast.getTextOfLatestToast());
		// A result code of 0 equals Activity.RESULT_CANCELED, meaning no success result was set;
		// the filter then confirms that no eigen_ file was written.
		assertEquals(0, shadowOf(a).getResultCode());
		assertArrayEquals(new String[0], a.getFilesDir().list((d, n) -> n.startsWith("eigen_")));
	}

	@Test
	public void planMitFremdemSchluesselWirdNichtGeladen() throws Exception {
		plan("wachesued.xml", " key=\"FREMD\"");
		// The plan is opened by name through the CHOOSEDPLAN extra, from wachesued.xml without the
		// eigen_ prefix. With key FREMD no services are listed, and with key ALL the plan loads.
		a = Robolectric.buildActivity(JCreateDplanA.class, new Intent().putExtra("CHOOSEDPLAN", "Wache Süd")).setup().get();
		assertNull(((ListPreference) a.findPreference("listdienste")).getEntries());
		plan("wachesued.xml", " key=\"ALL\"");
		a = Robolectric.buildActivity(JCreateDplanA.class, new Intent().putExtra("CHOOSEDPLAN", "Wache Süd")).setup().get();
		assertArrayEquals(new String[] { "F-0600-1400" }, ((ListPreference) a.findPreference("listdienste")).getEntries());
	}

	@Test
	public void exportKopiertAufDenExternenSpeicher() throws Exception {
		// Export needs external storage in the mounted state, and the copy goes to the
		// Dienstplaner folder there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		plan("eigen_wachesued.xml", "");
		starte(main(), R.id.menu_editdplan);
		shadowOf(a).clickMenuItem(R.id.cdplanexport);
		klick(DialogInterface.BUTTON_NEGATIVE); // für alle
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Dienstplaner/eigen_wachesued.xml").isFile());
	}

	@Test
	public void teilenLaedtDenPlanHoch() throws Exception {
		// The upload runs with the Google account added here.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("max.mustermann@example.de", "com.google"));
		plan("eigen_wachesued.xml", "");
		File server = tmp.newFolder();
		StubServer.start(server);
		try {
			starte(main(), R.id.menu_editdplan);
			shadowOf(a).clickMenuItem(R.id.cdplanteilen);
			// While this socket stays open the upload cannot complete, so a missing toast right
			// after the click shows that the dialog returns before the upload ends.
			try (Socket langsam = new Socket("127.0.0.1", 8080)) { // der Server haengt an dieser Anfrage
				klick(DialogInterface.BUTTON_NEGATIVE); // teilen
				assertFalse(ShadowToast.showedToast(a.getString(R.string.uploaddplan_ok)));
			}
			// Once the socket is closed, the loop polls for up to about 10 s, idling the main
			// looper, until the success toast appears.
			for (int n = 0; n < 100 && !ShadowToast.showedToast(a.getString(R.string.uploaddplan_ok)); n++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(ShadowToast.showedToast(a.getString(R.string.uploaddplan_ok)));
			// On the server the plan lands under plaene/alle, without the eigen_ prefix.
			assertTrue(new File(server, "plaene/alle/wachesued.xml").isFile());
		} finally {
			StubServer.stop();
		}
	}
}
