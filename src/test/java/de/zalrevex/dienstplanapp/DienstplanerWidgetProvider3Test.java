/*
 * Checks the fuel-price widget end to end under Robolectric. setUp clears the provider's static
 * context, enables the network location provider and creates the widget, whose first update
 * registers location listeners. Most tests start StubServer on the files in stubs/data, let
 * ortMelden report a position and wait for the widget's worker thread, then read the rebuilt view.
 * Dialogs are opened by tapping a widget button and building the activity that tap started.
 * tearDown stops the server after every test, and one test runs without a server to see an empty
 * list.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogA1;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA2;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA3;
import de.zalrevex.stubs.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Widget 3 (fuel prices near the network location) with its dialogs A1 (fuel), A2 (radius) and A3 (station list). */
@RunWith(RobolectricTestRunner.class)
public class DienstplanerWidgetProvider3Test {

    private Application app;
    private ShadowLocationManager standort;
    private ShadowAppWidgetManager wm;
    private int id;
    /**
     * Reassigned after each update, since the host setting replaces the view rather than changing
     * it.
     */
    private View widget;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DienstplanerWidgetProvider3.class, "ctx", null); // Kontext des vorigen Tests
        standort = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        standort.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        wm = shadowOf(AppWidgetManager.getInstance(app));
        wm.setAlwaysRecreateViewsDuringUpdate(true); // wie der Host: jedes Update ersetzt die Ansicht ganz
        id = wm.createWidget(DienstplanerWidgetProvider3.class, R.layout.widget3layout);
        widget = wm.getViewFor(id);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The network provider reports Berlin-Mitte; waits until the widget's thread has written the list and left. */
    private ViewGroup ortMelden() throws Exception {
        // The listener count before the fix. The loop below waits up to 100 × 100 ms = 10 s for
        // the count to drop, which marks a listener that has handled the location and
        // unregistered. If the count never drops, the method goes on and the assertions decide the
        // outcome.
        int horcher = standort.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size();
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(52.53);
        l.setLongitude(13.39);
        standort.simulateLocation(l);
        // Delivers the simulated location to the listeners on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (int n = 0; n < 100 && standort.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() >= horcher; n++)
            Thread.sleep(100);
        // Runs whatever the worker thread queued on the main looper; the view is then fetched
        // anew.
        shadowOf(Looper.getMainLooper()).idle();
        widget = wm.getViewFor(id);
        return (ViewGroup) widget.findViewById(R.id.linSprit);
    }

    private static String zeile(ViewGroup liste, int n) {
        View z = liste.getChildAt(n);
        // Joins the name text and the price text with nothing between them.
        return ((TextView) z.findViewById(R.id.listitemname)).getText() + "" + ((TextView) z.findViewById(R.id.listitempreis)).getText();
    }

    /** Taps a widget button and builds the dialog activity it starts. */
    private AlertDialog dialogVon(int knopf, Class<? extends Activity> dialog) {
        widget.findViewById(knopf).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(dialog.getName(), i.getComponent().getClassName());
        // Only onCreate is run; the dialog is then read as the latest AlertDialog rather than
        // through the activity.
        Robolectric.buildActivity(dialog, i).create();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void widgetZeigtTankstellenAmStandortNeuesteDannGuenstigsteZuerst() throws Exception {
        StubServer.start(new File("stubs/data"));
        ViewGroup liste = ortMelden();
        // Super E10 im Umkreis 5 km: TOTAL (5,7 km) und Potsdam fehlen; JET ist billiger, aber älter
        assertEquals(3, liste.getChildCount());
        assertEquals("Shell 1.729", zeile(liste, 0));
        assertEquals("Aral 1.749", zeile(liste, 1));
        assertEquals("JET 1.699", zeile(liste, 2));
        assertEquals("Super E10", ((TextView) widget.findViewById(R.id.btn_sprit)).getText());
    }

    @Test
    public void andererSpritAusA1ZeigtAnderePreise() throws Exception {
        StubServer.start(new File("stubs/data"));
        ortMelden();
        // After a fuel is chosen, the location is reported again so the list is loaded for that
        // fuel.
        shadowOf(dialogVon(R.id.btn_sprit, WidgetDialogA1.class)).clickOnItem(0); // Diesel
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup liste = ortMelden();
        assertEquals("Diesel", ((TextView) widget.findViewById(R.id.btn_sprit)).getText());
        assertEquals("Shell 1.649", zeile(liste, 0));
    }

    @Test
    public void groessererUmkreisAusA2NimmtFernereTankstellenAuf() throws Exception {
        StubServer.start(new File("stubs/data"));
        ortMelden();
        AlertDialog d = dialogVon(R.id.btn_radius, WidgetDialogA2.class);
        ((EditText) shadowOf(d).getView()).setText("10");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup liste = ortMelden();
        assertEquals("Umkreis (10 km)", ((TextView) widget.findViewById(R.id.btn_radius)).getText());
        assertEquals(4, liste.getChildCount()); // TOTAL in 5,7 km dazu, Potsdam (25 km) nicht
        assertEquals("TOTAL 1.719", zeile(liste, 0));
    }

    @Test
    public void tippenAufDieListeZeigtAlleTankstellenUndDieKarte() throws Exception {
        StubServer.start(new File("stubs/data"));
        ortMelden();
        AlertDialog d = dialogVon(R.id.linSprit, WidgetDialogA3.class);
        String erste = (String) d.getListView().getAdapter().getItem(0);
        // The last line is matched only by its form, dd.MM.yyyy - HH:mm Uhr, not by a fixed time.
        assertTrue(erste, erste.matches("1.729€\t\tShell\nTorstraße 100\n10119 Berlin\n\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d:\\d\\d Uhr"));
        shadowOf(d).clickOnItem(0);
        Intent karte = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, karte.getAction());
        // Tapping a station opens a map search through ACTION_VIEW, with the street URL-encoded (ß
        // becomes %C3%9F).
        assertEquals("http://maps.google.de/maps?hl=de&tab=wl&q=Torstra%C3%9Fe+100", karte.getDataString());
    }

    @Test
    public void jederEmpfaengerMeldetSichNachDemOrtAb() throws Exception {
        widget.findViewById(R.id.tankrefresh).performClick(); // ein zweiter Empfänger horcht
        shadowOf(Looper.getMainLooper()).idle();
        // Refresh adds a listener next to the one from the widget's first update.
        assertTrue(standort.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() >= 2);
        ortMelden();
        // After one fix every listener must unregister; this waits up to 50 × 100 ms for the list
        // of listeners to empty.
        for (int n = 0; n < 50 && !standort.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(); n++)
            Thread.sleep(100);
        assertTrue(standort.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void ohneServerBleibtDieListeLeer() throws Exception {
        assertEquals(0, ortMelden().getChildCount());
    }
}
