/*
 * Checks backup and restore of app data to the Sicherung folder under Dienstplaner on external
 * storage. Files from the app's files directory go to dateien/ and preferences go to
 * einstellungen.properties, and a restore brings these and the database back. One test starts the
 * backup from the settings screen and waits for its toast. The others call JBackup.backup and
 * restore directly and change state in between, so the effect of the restore can be seen.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import static de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferencesTest.idle;
import static de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferencesTest.klick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JBackupTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void speicherkarte() {
		// Backup and restore use external storage, so it is mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private File sicherung(String name) {
		return new File(new File(new File(Environment.getExternalStorageDirectory(), "Dienstplaner"), "Sicherung"), name);
	}

	private static void schreibe(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	@Test
	public void sichernAusDenEinstellungen() throws Exception {
		schreibe(new File(ctx.getFilesDir(), "eigen_a.xml"), "<dplan/>");
		MyPreferences prefs = Robolectric.buildActivity(MyPreferences.class).setup().get();
		klick(prefs, "backup");
		// The backup has not finished when the click returns, so the test polls up to 100 times at
		// 50 ms, idling the main looper each round so a posted toast appears, and stops at the
		// first toast.
		for (int n = 0; n < 100 && ShadowToast.getTextOfLatestToast() == null; n++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(prefs.getString(R.string.toast_ok_backup), ShadowToast.getTextOfLatestToast());
		assertTrue(sicherung("dateien/eigen_a.xml").exists());
		assertTrue(sicherung("einstellungen.properties").exists());
	}

	@Test
	public void sichernAendernWiederherstellen() throws Exception {
		File plan = new File(ctx.getFilesDir(), "eigen_a.xml");
		schreibe(plan, "<dplan/>");
		// The upgrade creates the database file, so the backup has one to save and its deletion
		// below can be checked.
		JUeberstunden.upgrade(ctx);
		File db = ctx.getDatabasePath("dplan");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("approtation", "Querformat").putInt("RADIUS", 10).commit();
		assertTrue(JBackup.backup(ctx));

		// After the backup, each value is changed and the plan and database files are deleted;
		// restore must bring back Querformat and RADIUS 10, where 5 is also the default that
		// getInt would return.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("approtation", "Hochformat").putInt("RADIUS", 5).commit();
		assertTrue(plan.delete());
		assertTrue(db.delete());
		assertTrue(JBackup.restore(ctx));
		assertEquals("Querformat", MyPreferences.getRotation(ctx));
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("RADIUS", 5));
		assertTrue(plan.exists());
		assertTrue(db.exists());
	}

	@Test
	public void wiederherstellenOhneLizenzKaufUndSchluessel() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("webastobuy", true).putBoolean("polenable", true).commit();
		assertTrue(JBackup.backup(ctx));
		// The key file is placed into the backup only after it was made, and the flags are
		// cleared; after restore both flags are false and no key file is copied into the files
		// directory.
		schreibe(sicherung("dateien/dplan.key"), "schluessel");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
		assertTrue(JBackup.restore(ctx));
		assertFalse(MyPreferences.getWebastoBuy(ctx));
		assertFalse(MyPreferences.getPol(ctx));
		assertFalse(new File(ctx.getFilesDir(), "dplan.key").exists());
	}
}
