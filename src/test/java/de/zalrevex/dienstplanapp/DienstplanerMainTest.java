/*
 * Robolectric tests of the main activity and its helpers. The splash screen hands over to
 * DienstplanerMain while StubServer serves files from stubs/data and the licence check is refused.
 * Other tests check that the start tab follows the showfirst preference, that every menu entry
 * starts its screen, that a saved plan result sets the unit and sends REFRESHKALENDER, and that
 * birthdays are read from a contacts provider. All tests work on the shared test Application and
 * its default preferences.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import de.zalrevex.dienstplanapp.guielements.JCreateDplanA;
import de.zalrevex.dienstplanapp.guielements.MonatsplanungA;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.WebastoPreferences;
import de.zalrevex.stubs.ContactsStubProvider;
import de.zalrevex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DienstplanerMainTest {

    /**
     * The Robolectric Application, used as the Context for preferences, files and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s, running the main looper each round so
     * posted work and delayed starts happen. Returns null if no activity was started, and the
     * caller then fails on getComponent.
     */
    private static Intent waitForStart(Activity a) throws InterruptedException {
        Intent next = null;
        for (int n = 0; n < 100 && next == null; n++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void splashHandsOverToMainAndLicenceCheckIsRefused() throws Exception {
        // The account is registered before the splash is built, so it is already present when the
        // splash starts.
        shadowOf(AccountManager.get(app)).addAccount(new Account("max.mustermann@example.de", "com.google"));
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // other tests.
        StubServer.start(new File("stubs/data"));
        try {
            Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
            Intent next = waitForStart(splash);
            assertEquals(DienstplanerMain.class.getName(), next.getComponent().getClassName());
            // The splash finishes itself after starting the main screen.
            assertTrue(splash.isFinishing());
        } finally {
            StubServer.stop();
        }
        // the stand-in refuses: nothing stored, nothing unlocked, no plans downloaded
        assertEquals(-1, DienstplanerMain.isPolOk(app));
        assertFalse(MyPreferences.getPol(app));
        assertFalse(DienstplanerMain.checkWerbung(app));
        assertNull(DienstplanerMain.readKeyFromFile(app));
        assertFalse(new File(app.getFilesDir(), "wachenord.xml").exists());
    }

    @Test
    public void opensOnTheTabThatShowfirstNames() {
        DienstplanerMain main = Robolectric.buildActivity(DienstplanerMain.class).setup().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        // With no showfirst stored, the first tab shown is MatrixA.
        assertEquals(MatrixA.class.getName(), shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());

        // The stored value is the localized label, as written by MyPreferences_other, so the test
        // stores getString(tab_termine) rather than a key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("showfirst", app.getString(R.string.tab_termine)).commit();
        // A new activity is built because the tab is chosen during setup.
        main = Robolectric.buildActivity(DienstplanerMain.class).setup().get();
        tabs = shadowOf(main.getTabHost());
        assertEquals(KalenderA.class.getName(), shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        // The flag is stored before the activity is built, so the menu_webasto entry can be
        // clicked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("webasto", true).commit();
        DienstplanerMain main = Robolectric.buildActivity(DienstplanerMain.class).setup().get();
        int[] ids = { R.id.menu_settings, R.id.menu_einheiten, R.id.menu_newdplan, R.id.menu_editdplan, R.id.menu_monatsplan, R.id.menu_webasto };
        Class<?>[] screens = { MyPreferences.class, EinheitenA.class, JCreateDplanA.class, JCreateDplanA.class, MonatsplanungA.class, WebastoPreferences.class };
        // ids and screens are parallel arrays: the n-th id must start the n-th class.
        for (int n = 0; n < ids.length; n++) {
            assertTrue(shadowOf(main).clickMenuItem(ids[n]));
            Intent i = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[n].getName(), i.getComponent().getClassName());
            // Only the edit entry is checked for the plan name "Standard"; the new-plan entry
            // starts the same class without this check.
            if (ids[n] == R.id.menu_editdplan) {
                assertEquals("Standard", i.getStringExtra("CHOOSEDPLAN"));
            }
        }
    }

    @Test
    public void savedPlanBecomesTheUnitAndRefreshesThePlan() {
        DienstplanerMain main = Robolectric.buildActivity(DienstplanerMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_newdplan);
        // The started request is answered with result code 4 and a pipe-separated list of units.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 4,
                new Intent().putExtra("DPLANCREATETYPE", "SAVE").putExtra("DIENSTSTELLE", "Wache Ost|Wache West|"));
        // Only the first name of the list is stored as the unit.
        assertEquals("Wache Ost", PreferenceManager.getDefaultSharedPreferences(app).getString("dienststellen", null));
        // The refresh must be the first broadcast sent by the application.
        assertEquals(DienstplanerMain.REFRESHKALENDER, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void birthdaysComeFromTheContacts() {
        // ContactsStubProvider is registered under the contacts authority, so resolver calls on
        // ContactsContract URIs reach it.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        ContentValues c = new ContentValues();
        c.put(ContactsContract.Data.CONTACT_ID, 7);
        c.put(ContactsContract.Data.DISPLAY_NAME, "Erika Mustermann");
        c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        c.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        c.put(ContactsContract.CommonDataKinds.Event.START_DATE, "1980-12-24");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, c);

        // setGebi fills the list that getBDayList returns.
        DienstplanerMain.setGebi(app, false);
        assertNotNull(DienstplanerMain.getBDayList());
        assertEquals("Erika Mustermann", DienstplanerMain.getBDayList().get(0).name);
        // The ISO date 1980-12-24 comes back as day.month.year.
        assertEquals("24.12.1980", DienstplanerMain.getBDayList().get(0).bday);
    }
}
