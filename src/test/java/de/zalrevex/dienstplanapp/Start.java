/*
 * Prints and renders but asserts nothing, and each stage depends on the one before it.
 * DienstplanerMain is built from the intent Splash emitted, and the tab's activity from the intent
 * stored in the current tab spec. The account, the birthday contact and the calendar named after
 * the account all exist before Splash starts. The StubServer serving stubs/data stays up until the
 * finally block stops it, even if a step throws.
 */
package de.zalrevex.dienstplanapp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import de.zalrevex.stubs.CalendarStubProvider;
import de.zalrevex.stubs.ContactsStubProvider;
import de.zalrevex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app, with Robolectric as the host: sets up the stand-ins, launches Splash, lets
 * the splash time pass, starts DienstplanerMain as Splash asked for it, prints what the screen shows
 * and writes target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The unchecked warning being suppressed comes from casting the tab's loaded class to an
     * Activity subclass.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The server is started before the try, so the finally block stops it only once start
        // itself has succeeded.
        StubServer.start(new File("stubs/data"));
        try {
            android.content.Context app = RuntimeEnvironment.getApplication();
            // The calendar inserted below carries this same account name as its name.
            shadowOf(AccountManager.get(app)).addAccount(new Account("max.mustermann@example.de", "com.google"));
            Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
            ContentValues c = new ContentValues();
            c.put(ContactsContract.Data.CONTACT_ID, 1);
            c.put(ContactsContract.Data.DISPLAY_NAME, "Erika Mustermann");
            // A birthday row: contact data rows are typed by MIMETYPE plus the Event TYPE, and the
            // date is an ISO yyyy-MM-dd string.
            c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            c.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            c.put(ContactsContract.CommonDataKinds.Event.START_DATE, "1980-12-24");
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, c);
            // the calendar provider with the account's calendar
            Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
            ContentValues k = new ContentValues();
            k.put("name", "max.mustermann@example.de");
            app.getContentResolver().insert(android.net.Uri.parse("content://com.android.calendar/calendars"), k);

            Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
            System.out.println("== Splash");
            print(splash.getWindow().getDecorView());

            Intent next = null;
            // Splash starts its successor after a timed delay. Polling up to 100 rounds of 100 ms,
            // with the main looper idled each round, lets that delay run out within about 10 s.
            for (int n = 0; n < 100 && next == null; n++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                next = shadowOf(splash).getNextStartedActivity();
            }
            System.out.println("== Splash starts " + next.getComponent().getClassName());
            // Building with Splash's own intent keeps any extras Splash put in it for
            // DienstplanerMain.
            TabActivity main = Robolectric.buildActivity(DienstplanerMain.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== DienstplanerMain");
            print(main.getWindow().getDecorView());
            // Robolectric's TabHost keeps the tabs as specs and embeds no activity: the host's
            // part is to run the content of the tab shown.
            ShadowTabHost tabs = shadowOf(main.getTabHost());
            for (String tag : new String[] { "dplan", "termine" }) {
                System.out.println("Tab: " + shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel());
            }
            Intent tab = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
            // The class named in the tab's intent is loaded by name and built with that same
            // intent, so it sees the extras the tab spec carries.
            Activity content = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(tab.getComponent().getClassName()), tab).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== Tab " + shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel());
            View v = content.getWindow().getDecorView();
            print(v);

            // The bitmap takes the decor view's laid-out size. With native graphics mode, draw
            // paints real pixels, so the PNG shows the screen as rendered.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: target/start.png");
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Walks the view tree depth-first in child order, printing the text of every shown, non-empty
     * TextView. TextView subclasses such as buttons are printed too.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
