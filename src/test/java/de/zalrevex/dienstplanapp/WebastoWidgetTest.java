/*
 * Exercises the two heater widgets through Robolectric's AppWidgetManager shadow. Taps on widget
 * buttons run the providers, and their effects are read back from the last sent SMS, the widget's
 * background colour, its texts, the scheduled alarms and the timer stored in MyPreferences. setUp
 * recreates both widgets for each test and clears state that would carry over: the providers'
 * static context and the last SMS. The call number is set in the preferences first. Widget 5's
 * timed start goes through WidgetDialogB1, whose date and time dialogs are filled in by
 * timerStellen.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogB1;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Heater widgets: 4 (start/stop) and 5 (timed start with WidgetDialogB1, its alarms and cancel). */
@RunWith(RobolectricTestRunner.class)
public class WebastoWidgetTest {

    /**
     * This number is written to the webastorufnummer preference before either widget is created.
     */
    private static final String NR = "+491701234567";
    private Application app;
    private ShadowAppWidgetManager wm;
    private ShadowAlarmManager alarme;
    private View w4, w5;
    private int id4, id5;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive the per-test application, so they are reset by reflection before
        // the widgets are created.
        ReflectionHelpers.setStaticField(DienstplanerWidgetProvider4.class, "ctx", null); // Kontext des vorigen Tests
        ReflectionHelpers.setStaticField(DienstplanerWidgetProvider5.class, "ctx", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webastorufnummer", NR).commit();
        // Without this clear, sms() could return a message sent by an earlier test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        alarme = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        wm = shadowOf(AppWidgetManager.getInstance(app));
        // The ids and views are kept for the test. Once views are recreated on each update, fresh
        // views must be fetched with getViewFor.
        w4 = wm.getViewFor(id4 = wm.createWidget(DienstplanerWidgetProvider4.class, R.layout.widget4layout));
        w5 = wm.getViewFor(id5 = wm.createWidget(DienstplanerWidgetProvider5.class, R.layout.widget5layout));
    }

    private static void tippe(View v, int id) {
        v.findViewById(id).performClick();
        // Idling the main looper delivers whatever the click posted, so the provider has run
        // before the caller checks the SMS or colours.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int farbe(View widget) {
        // This throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) widget.findViewById(R.id.widget_webasto_laybackground).getBackground()).getColor();
    }

    private static String sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    private static String text(int id, View widget) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static void weiter() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Widget 5's set: WidgetDialogB1 asks for the date, then the time, of the start. */
    private GregorianCalendar timerStellen() {
        tippe(w5, R.id.webasto_widget_set);
        // The set button starts WidgetDialogB1 from the application context, so the intent is
        // taken from the application's shadow, not an activity's.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetDialogB1.class.getName(), i.getComponent().getClassName());
        // Creating the activity is enough for the date dialog to appear; the date and time dialogs
        // are then reached through the latest AlertDialog.
        Robolectric.buildActivity(WidgetDialogB1.class, i).create();
        GregorianCalendar start = new GregorianCalendar();
        // Using tomorrow keeps the 06:30 start in the future whatever time of day the test runs.
        start.add(GregorianCalendar.DAY_OF_MONTH, 1);
        ((DatePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).updateDate(
                start.get(GregorianCalendar.YEAR), start.get(GregorianCalendar.MONTH), start.get(GregorianCalendar.DAY_OF_MONTH));
        weiter();
        TimePicker zeit = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        zeit.setHour(6);
        zeit.setMinute(30);
        weiter();
        // Seconds and milliseconds are zeroed so the value equals the alarm's trigger time
        // exactly, for example tomorrow at 06:30:00.000.
        start.set(GregorianCalendar.HOUR_OF_DAY, 6);
        start.set(GregorianCalendar.MINUTE, 30);
        start.set(GregorianCalendar.SECOND, 0);
        start.set(GregorianCalendar.MILLISECOND, 0);
        return start;
    }

    @Test
    public void widget4StartUndStoppSendenSmsUndFaerben() {
        tippe(w4, R.id.widget_webasto_start);
        // Start and stop send the literal texts START and STOP, and the background is #FF5555
        // after start and #888888 after stop.
        assertEquals("START", sms());
        assertEquals(Color.parseColor("#FF5555"), farbe(w4));
        tippe(w4, R.id.widget_webasto_stop);
        assertEquals("STOP", sms());
        assertEquals(Color.parseColor("#888888"), farbe(w4));
    }

    /** The host builds the views anew from the last full update: buttons and texts must be in it. */
    @Test
    public void knoepfeUndTexteBleibenNachStartUndStopp() {
        // With views recreated on every update, the w4 and w5 from setUp go stale, which is why
        // each tap below first fetches the view with getViewFor.
        wm.setAlwaysRecreateViewsDuringUpdate(true);
        tippe(w4, R.id.widget_webasto_start);
        // A start from widget 4 leaves widget 5's time label at its default text.
        assertEquals(app.getString(R.string.webasto_widget_timestr), text(R.id.textTime, wm.getViewFor(id5)));
        tippe(wm.getViewFor(id4), R.id.widget_webasto_stop);
        assertEquals("STOP", sms());
        MyPreferences.setWebastoLaststart(app, 0L); // der letzte Start liegt lange zurück
        tippe(wm.getViewFor(id4), R.id.widget_webasto_start);
        assertEquals("START", sms());
        MyPreferences.setWebastoTimer(app, System.currentTimeMillis() - 60000L); // zeitgesteuert, läuft noch
        tippe(wm.getViewFor(id5), R.id.webasto_widget_cancel);
        assertEquals("STOP", sms());
        MyPreferences.setWebastoLaststart(app, 0L);
        tippe(wm.getViewFor(id4), R.id.widget_webasto_start);
        assertEquals("START", sms());
    }

    @Test
    public void zeitgesteuerterStartSendetStartUndSetztAmEndeZurueck() {
        GregorianCalendar start = timerStellen();
        assertEquals("06:30", text(R.id.textTime, w5));
        // peekNextScheduledAlarm leaves the alarm queued, so the same alarm can then be fired.
        assertEquals(start.getTimeInMillis(), alarme.peekNextScheduledAlarm().triggerAtTime);

        alarme.fireAlarm(alarme.peekNextScheduledAlarm()); // Start
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("START", sms());
        assertEquals(Color.parseColor("#FF5555"), farbe(w5));

        // Firing the start alarm leaves a second alarm for the end of the run. Firing that one
        // restores the grey background and the default time text, and sets the stored timer to -1.
        alarme.fireAlarm(alarme.peekNextScheduledAlarm()); // Ende der Laufzeit
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.parseColor("#888888"), farbe(w5));
        assertEquals(app.getString(R.string.webasto_widget_timestr), text(R.id.textTime, w5));
        assertEquals(-1, MyPreferences.getWebastoTimer(app));
    }

    @Test
    public void abbrechenHebtDenStartAuf() {
        timerStellen();
        tippe(w5, R.id.webasto_widget_cancel);
        // Cancel removes every scheduled alarm, resets the timer to -1 and puts the date label
        // back to its default text.
        assertTrue(alarme.getScheduledAlarms().isEmpty());
        assertEquals(-1, MyPreferences.getWebastoTimer(app));
        assertEquals(app.getString(R.string.webasto_widget_datestr), text(R.id.textDate, w5));
    }
}
